/*
 * Reads and writes the single settings row with _id 1. Switches are stored as the text 'true' or
 * 'false'. init must run first: without that row, the updates change nothing and getSettingInfo
 * returns null.
 */
package com.mivabex.reimu.repo.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import com.mivabex.reimu.repo.local.entity.AppSettingEntity

@Dao
interface SettingDao {
    // creates the single settings row if it is not there yet
    @Query("insert or ignore into setting_info (_id,name,email,subscribe_comment,subscribe_blog,use_tail,tail,old_driver,use_password,password,use_proxy,use_paging,use_finger) values (1,'','','false','false','false','','false','false','','false','false','false')")
    suspend fun init()

    @Query("select * from setting_info where _id=1")
    suspend fun getSettingInfo(): AppSettingEntity?

    @Update(entity = AppSettingEntity::class)
    suspend fun updateSetting(entity: AppSettingEntity)

    @Query("update setting_info set password=:newPassword where _id=1")
    suspend fun resetPassword(newPassword: String)

    /**
     * Changes only the name, email and two subscribe fields, leaving the switches and password as
     * they are.
     */
    @Query("update setting_info set name=:name,email=:email,subscribe_comment=:subscribeComment,subscribe_blog =:subscribeBlog where _id=1")
    suspend fun updateUserInfo(name: String, email: String, subscribeComment: String, subscribeBlog: String)
}
