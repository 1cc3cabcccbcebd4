/*
 * Copies bookmark rows from an older SQLite file into the Room database once storage permission is
 * granted, running in the activity's lifecycle coroutine scope. It reads the external legacy file
 * if it exists, otherwise the app's own data.db, and inserts each mark_info row through markDao.
 * If that pass throws, a second pass reads the app's own data.db, unless that was the file that
 * just failed.
 */
package com.mivabex.reimu.ui.profile

import androidx.lifecycle.lifecycleScope

import com.mivabex.reimu.ext.getMsg
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.AppUtil
import com.mivabex.reimu.utils.SqliteUtil

import java.io.File

import kotlinx.coroutines.launch

internal class CopyMarkDataPermissionCallback(private val activity: ProfileActivity) :
    (String) -> Unit {
    /**
     * The permission string passed in is not used.
     */
    override fun invoke(it: String) {
        activity.lifecycleScope.launch {
            var oldDataPath = "/sdcard/.reimu/data.db"
            // Kept out of the try, so that a failed copy can close it before the retry.
            var oldData: SqliteUtil? = null
            try {
                // The external legacy path wins; the copy falls back to the app's database
                // directory only when that file is absent.
                if (!File(oldDataPath).exists()) {
                    oldDataPath = activity.getDatabasePath("data.db").absolutePath
                }
                if (!File(oldDataPath).exists()) {
                    toast("旧数据不存在")
                    return@launch
                }
                oldData = SqliteUtil.init(AppUtil.application, oldDataPath)
                // Each row's title, url and time columns are read as strings and passed to
                // markDao.add one row at a time.
                oldData.exec("select * from mark_info").apply {
                    while (moveToNext()) {
                        val title = getString(getColumnIndex("title"))
                        val url = getString(getColumnIndex("url"))
                        val time = getString(getColumnIndex("time"))
                        RoomClient.dataBase.markDao.add(title, url, time)
                    }
                    close()
                }
                toast("恢复成功")
                // The database is closed after the rows are copied; if reading throws, the catch
                // block closes it.
                oldData.close()
            } catch (e: Exception) {
                oldData?.close()
                // Retry with the app's own database file, unless that is the one that just failed
                activity.getDatabasePath("data.db").apply {
                    if (!this.exists()) {
                        toast("旧数据不存在")
                        return@launch
                    }
                    // For example, with no external file, oldDataPath already holds the app
                    // database path, so its failure is reported with the exception message instead
                    // of reading the same file again.
                    if (absolutePath == oldDataPath) {
                        toast("恢复失败：${e.getMsg()}")
                        return@launch
                    }
                    SqliteUtil.init(AppUtil.application, this.absolutePath).apply {
                        this.exec("select * from mark_info").apply {
                            while (moveToNext()) {
                                val title = getString(getColumnIndex("title"))
                                val url = getString(getColumnIndex("url"))
                                val time = getString(getColumnIndex("time"))
                                RoomClient.dataBase.markDao.add(title, url, time)
                            }
                            close()
                        }
                        toast("恢复成功")
                        this.close()
                    }
                }
            }
        }
    }
}
