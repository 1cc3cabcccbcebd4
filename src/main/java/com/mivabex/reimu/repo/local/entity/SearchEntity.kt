package com.mivabex.reimu.repo.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "search")
data class SearchEntity(
    @PrimaryKey
    val id: Int,
    val keyword: String?,
    val time: Long
)
