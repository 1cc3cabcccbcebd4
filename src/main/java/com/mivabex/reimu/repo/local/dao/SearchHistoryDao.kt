/*
 * Keeps search keywords with their times. Insert or replace on the unique keyword moves a repeated
 * search to the top with its new time, and removeOldData trims the table to the 20 newest.
 */
package com.mivabex.reimu.repo.local.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface SearchHistoryDao {
    @Query("insert or replace into search_history (keyword,time) values (:keyword,:time)")
    suspend fun addSearchHistory(keyword: String, time: Long): Long

    @Query("select keyword from search_history order by time desc limit 20;")
    suspend fun getAllSearchHistory(): List<String>

    @Query("DELETE FROM search_history WHERE keyword NOT IN (SELECT keyword FROM search_history ORDER BY time DESC LIMIT 20);")
    suspend fun removeOldData()

    @Query("delete from search_history;")
    suspend fun clearAll()

}
