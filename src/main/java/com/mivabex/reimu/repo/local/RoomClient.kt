/*
 * Builds the app's single Room database lazily and registers the migrations that carry older files
 * up to version 4. init can change the file name only before dataBase is first read, because the
 * lazy value is fixed after that. Room chains the steps the stored file needs, so a version 2 file
 * runs m2to3 and then m3to4. Room then checks the result against the entities, so each migration
 * must produce exactly the columns and indexes they declare.
 */
package com.mivabex.reimu.repo.local

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mivabex.reimu.utils.AppUtil
import kotlin.LazyThreadSafetyMode

object RoomClient {
    /**
     * Read by createDataBase only on the first access to dataBase, so a later init has no effect.
     */
    private var dataPath: String = "data.db"
    /**
     * Empty step that lets a version 0 file move to 1 unchanged.
     */
    private val m0to1 = object : Migration(0, 1) {
        override fun migrate(db: SupportSQLiteDatabase) {

        }
    }

    /**
     * Adds two flags stored as text. Not null with the default 'false' fills in the rows already
     * there.
     */
    private val m1to2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table setting_info add column 'switch_proxy' text default 'false' not null;")
            db.execSQL("alter table setting_info add column 'switch_paging' text default 'false' not null;")
        }
    }

    /**
     * Besides a third flag column, creates the avatar, search history and subscribe tables from
     * the constants below. "if not exists" skips any table that is already present.
     */
    private val m2to3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table setting_info add column 'switch_finger' text default 'false' not null;")
            db.execSQL(createTableAvatar)
            db.execSQL(createTableSearchHistory)
            db.execSQL(createTableSubscribe)

        }
    }

    /**
     * Rebuilds each table in four steps: rename the old table, create the new one, copy the rows
     * across, then drop the old one. The new tables carry the not null flags and unique indexes of
     * the version 4 entities.
     */
    val m3to4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Avatar
            db.execSQL("ALTER TABLE avatar_info RENAME TO avatar_old;")
            db.execSQL("create table if not exists avatar_info (_id INTEGER primary key autoincrement not null,username TEXT not null,avatar_url TEXT not null);")
            db.execSQL("CREATE UNIQUE INDEX index_avatar_info_username on avatar_info (username);")
            // OR IGNORE skips any later row whose username was already copied, since the unique
            // index allows one row per name.
            db.execSQL("INSERT or IGNORE INTO avatar_info (_id,username,avatar_url) SELECT _id, username,avatar_url FROM avatar_old;")
            db.execSQL("DROP TABLE avatar_old;")
            //Setting
            db.execSQL("ALTER TABLE setting_info RENAME TO setting_old;")
            db.execSQL("create table if not exists setting_info (_id INTEGER primary key autoincrement not null,name TEXT not null,email TEXT not null,subscribe_comment TEXT not null,subscribe_blog TEXT not null,use_tail TEXT not null,tail TEXT not null,old_driver TEXT not null,use_password TEXT not null,password TEXT not null,use_proxy TEXT not null,use_paging TEXT not null,use_finger TEXT not null);")
            // Old columns map to new ones by position in the two lists, so both lists must keep
            // the same order.
            db.execSQL("INSERT INTO setting_info (_id,name,email,subscribe_comment,subscribe_blog,use_tail,tail,old_driver,use_password,password,use_proxy,use_paging,use_finger) SELECT _id,reply_author,reply_email,reply_subscribe_comment,reply_subscribe_blog,switch_tail,tailContent,oldDriver,switch_valid,validContent,switch_proxy,switch_paging,switch_finger FROM setting_old;")
            db.execSQL("DROP TABLE setting_old;")
            //SearchHistory
            db.execSQL("ALTER TABLE search_history RENAME TO search_old;")
            db.execSQL("create table if not exists search_history (_id INTEGER primary key autoincrement not null,keyword TEXT not null);")
            db.execSQL("CREATE UNIQUE INDEX index_search_history_keyword on search_history (keyword);")
            // Copied rows get time 0, the oldest value, so they sort last under the newest-first
            // order used for search history.
            db.execSQL("ALTER TABLE search_history ADD 'time' INTEGER NOT NULL DEFAULT 0;")
            // OR IGNORE keeps the first row of a keyword searched more than once, as the unique
            // index allows one.
            db.execSQL("INSERT or IGNORE INTO search_history (_id,keyword) SELECT _id, keyword FROM search_old;")
            db.execSQL("DROP TABLE search_old;")
            //Mark
            db.execSQL("ALTER TABLE mark_info RENAME TO mark_old;")
            db.execSQL("create table if not exists mark_info (_id INTEGER primary key autoincrement not null,title TEXT not null,url TEXT not null,time TEXT not null);")
            db.execSQL("INSERT INTO mark_info (_id,title,url,time) SELECT _id,title,url,time FROM mark_old;")
            db.execSQL("DROP TABLE mark_old;")
            //Subscribe
            db.execSQL("DROP TABLE subscribe;")
        }
    }
    /**
     * Version 3 layout, used only by m2to3; m3to4 later rebuilds this table.
     */
    private const val createTableAvatar = "create table if not exists avatar_info(" +
            "_id Integer primary key autoincrement," +
            "username text not null," +
            "avatar_url text not null);"
    private const val createTableSearchHistory = "create table if not exists search_history(_id Integer primary key autoincrement,keyword text not null);"
    /**
     * Used only by m2to3; m3to4 drops this table again.
     */
    private const val createTableSubscribe = "create table if not exists subscribe(" +
            "_id Integer primary key autoincrement," +
            "subscribe_name text not null," +
            "subscribe_id text not null," +
            "subscribe_typr text not null" +
            ");"
    /**
     * SYNCHRONIZED makes concurrent first reads build the database once, and every caller then
     * shares that instance.
     */
    val dataBase: AppDataBase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createDataBase()
    }

    /**
     * AppUtil.application must already be set when dataBase is first read.
     */
    private fun createDataBase(): AppDataBase =
        Room.databaseBuilder(AppUtil.application, AppDataBase::class.java, dataPath)
            .addMigrations(m0to1, m1to2, m2to3, m3to4)
            .build()

    /**
     * Calling init with no argument keeps the current name.
     */
    fun init(databasePath: String = dataPath) {
        dataPath = databasePath
    }
}
