package com.mivabex.reimu.repo.local.dao

import androidx.room.Dao
import androidx.room.Query
import com.mivabex.reimu.repo.local.entity.MarkEntity

@Dao
interface MarkDao {
    /**
     * No uniqueness on url, so adding the same url twice gives two rows; remove deletes all of
     * them.
     */
    @Query("insert into mark_info (title, url,time) values (:title, :url,:time)")
    suspend fun add(title: String, url: String,time:String)

    /**
     * Pages hold 20 rows; offset counts rows, so page n takes offset 20 * n. No order by, so row
     * order is not fixed.
     */
    @Query("select * from mark_info limit 20 offset :offset")
    suspend fun getPage(offset: Int): List<MarkEntity>

    /**
     * Empty means the url is not marked.
     */
    @Query("select _id from mark_info where url=:url")
    suspend fun isMark(url: String): List<Int>

    @Query("delete from mark_info where url=:url")
    suspend fun remove(url: String)
}
