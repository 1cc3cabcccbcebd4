package com.mivabex.reimu.repo.local.dao

import androidx.room.Dao
import androidx.room.Query
import com.mivabex.reimu.repo.local.entity.AvatarEntity

@Dao
interface AvatarDao {
    // username is unique, so an existing row is replaced
    @Query("insert or replace into avatar_info (username,avatar_url) values (:name,:url)")
    fun insertOrUpdate(name: String, url: String)

    /**
     * Null when no row matches the name.
     */
    @Query("select * from avatar_info where username=:name")
    fun getAvatar(name: String): AvatarEntity?
}
