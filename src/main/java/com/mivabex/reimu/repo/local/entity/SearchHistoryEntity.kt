/*
 * Room row for one past search keyword and its time.
 */
package com.mivabex.reimu.repo.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per keyword, so a repeated keyword breaks the constraint
 * and the insert's conflict strategy decides what happens.
 */
@Entity(tableName = "search_history", indices = [Index(value = ["keyword"], unique = true)])
data class SearchHistoryEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    val id: Int,
    val keyword: String,
    val time: Long
)
