package com.mivabex.reimu.repo.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Avatar url of a blog user, looked up by user name.
 */
@Entity(tableName = "avatar_info", indices = [Index(value = ["username"], unique = true)])
data class AvatarEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    val id: Int,
    @ColumnInfo(name = "username")
    val name: String,
    @ColumnInfo(name = "avatar_url")
    val url: String
)
