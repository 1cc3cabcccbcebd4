/*
 * Writes SQLite files shaped the way older app versions left them, then checks that the app
 * migrates them. Version 1 has setting_info and mark_info. Version 2 adds two switch columns set
 * to true. Version 3 adds another column and three tables and holds duplicate search history.
 * upgrade() writes the file into external files, starts the app and follows it to Home. It then
 * asserts that the settings, switches, bookmark and search history came through and that the file
 * reports version 4.
 */
package com.mivabex.reimu.repo.local

import android.Manifest
import android.database.sqlite.SQLiteDatabase
import com.mivabex.reimu.Host
import com.mivabex.reimu.ui.home.HomeActivity
import com.mivabex.reimu.utils.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A database file as an older version of the app left it, with the schema each migration in
 * RoomClient starts from, and the check that the app opens it as the current version.
 */
object OldDatabase {

    /**
     * use closes the file before the app opens it. The file is created if it is missing.
     */
    private fun write(file: File, version: Int) = SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("create table setting_info(_id integer primary key autoincrement,reply_author text,reply_email text,reply_subscribe_comment text,reply_subscribe_blog text,switch_tail text,tailContent text,oldDriver text,switch_valid text,validContent text)")
        db.execSQL("create table mark_info(_id integer primary key autoincrement,title text,url text,time text)")
        // Values are given in column order, so the last one, validContent, is the empty password.
        db.execSQL("insert into setting_info values (1,'reimu','reimu@example.com','true','false','true','来自幻想乡','true','false','')")
        db.execSQL("insert into mark_info (title,url,time) values ('旧书签','https://blog.reimu.net/archives/5003','2019-05-01')")
        if (version >= 2) {
            db.execSQL("alter table setting_info add column switch_proxy text default 'false' not null")
            db.execSQL("alter table setting_info add column switch_paging text default 'false' not null")
            // Both switches are set to true so that a version 2 file gives a different result from
            // version 1, where migration must give 'false'.
            db.execSQL("update setting_info set switch_proxy='true',switch_paging='true'")
        }
        if (version >= 3) {
            db.execSQL("alter table setting_info add column switch_finger text default 'false' not null")
            db.execSQL("create table avatar_info(_id integer primary key autoincrement,username text not null,avatar_url text not null)")
            db.execSQL("create table search_history(_id integer primary key autoincrement,keyword text not null)")
            db.execSQL("create table subscribe(_id integer primary key autoincrement,subscribe_name text not null,subscribe_id text not null,subscribe_typr text not null)")
            // Two equal rows are inserted, but upgrade() expects '东方' back only once, so the
            // repeat must be gone after the app opens the file.
            db.execSQL("insert into search_history (keyword) values ('东方'), ('东方')")
        }
        // This user version tells Room which migrations to run from here.
        db.version = version
    }

    /** Starts the app over a database of the version given and reads back what it kept. */
    fun upgrade(version: Int) {
        // The flag is set beforehand, as a first start would leave it, and the flow below then
        // reaches Home without answering any dialog.
        AppConfig.dbStatusInitialized = true
        shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The file goes where the app looks when storage is granted, so the grant must come first.
        write(File(Host.app.getExternalFilesDir(null), "data.db"), version)

        Host.launchLauncher()
        Host.follow(HomeActivity::class.java)
        val database = RoomClient.dataBase
        val setting = runBlocking { database.settingDao.getSettingInfo()!! }
        assertEquals(listOf("reimu", "reimu@example.com", "true", "false", "true", "来自幻想乡", "true", "false", ""),
            with(setting) { listOf(name, email, subscribeComment, subscribeBlog, useTail, tail, oldDriver, usePassword, password) })
        // Example: version 1 expects "false" for proxy and paging, while versions 2 and 3 expect
        // "true". useFinger is "false" in every case, including version 3, where the column has
        // only its default.
        val changed = (version >= 2).toString()
        assertEquals(listOf(changed, changed, "false"), listOf(setting.useProxy, setting.usePaging, setting.useFinger))
        assertEquals(listOf("旧书签"), runBlocking { database.markDao.getPage(0) }.map { it.title })
        assertEquals(if (version >= 3) listOf("东方") else emptyList<String>(),
            runBlocking { database.searchHistoryDao.getAllSearchHistory() })
        // Version 4 is the schema the app opens, so every older file must end up there.
        assertEquals(4, database.openHelper.readableDatabase.version)
    }
}
