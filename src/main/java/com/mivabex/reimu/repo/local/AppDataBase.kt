/*
 * Declares the Room database of four tables (settings, avatars, search history, marks) and exposes
 * one DAO for each. RoomClient builds it with the migrations that lead up to this version.
 */
package com.mivabex.reimu.repo.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.mivabex.reimu.repo.local.dao.AvatarDao
import com.mivabex.reimu.repo.local.dao.MarkDao
import com.mivabex.reimu.repo.local.dao.SearchHistoryDao
import com.mivabex.reimu.repo.local.dao.SettingDao
import com.mivabex.reimu.repo.local.entity.AppSettingEntity
import com.mivabex.reimu.repo.local.entity.AvatarEntity
import com.mivabex.reimu.repo.local.entity.MarkEntity
import com.mivabex.reimu.repo.local.entity.SearchHistoryEntity

/**
 * Room compares version 4 with the version stored on the device and runs RoomClient's migrations
 * to close the gap, so changing an entity needs a version bump and a new migration.
 */
@Database(
    entities = [AppSettingEntity::class, AvatarEntity::class, SearchHistoryEntity::class, MarkEntity::class],
    version = 4, views = [], autoMigrations = [], exportSchema = true
)
abstract class AppDataBase : RoomDatabase() {
    abstract val settingDao: SettingDao
    abstract val avatarDao: AvatarDao
    abstract val searchHistoryDao: SearchHistoryDao
    abstract val markDao: MarkDao

}
