package com.mivabex.reimu.repo.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * @param title: 章节名或跳转描述
 * @param url: 跳转地址
 */
@Entity(tableName = "mark_info")
data class MarkEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    val id: Int,
    val title: String,
    val url: String,
    val time: String
)
