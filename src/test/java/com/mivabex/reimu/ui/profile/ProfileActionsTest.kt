/*
 * Taps the settings rows that act once instead of holding a value: clearing a cookie, clearing the
 * cache, checking for updates, the update log, opening other screens, and restoring bookmarks from
 * an old database. Every tap goes through tap(), which waits out the 800 ms single-tap window so
 * the next row is not taken as a repeat. Dialogs are reached through latest(), the most recently
 * shown one.
 */
package com.mivabex.reimu.ui.profile

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.webkit.CookieManager
import android.widget.TextView
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.repo.bean.ReimuConfig
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.AppHolder
import com.mivabex.reimu.utils.CacheUtil
import com.mivabex.reimu.utils.GsonUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileActionsTest {

    private fun ProfileActivity.tap(id: Int) {
        findViewById<android.view.View>(id).performClick()
        Thread.sleep(850) // one tap of a row in 800 ms
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun rowsThatActOnce() {
        // the bookmarks live in the external files, as after a start with storage granted
        RoomClient.init(File(Host.app.getExternalFilesDir(null), "data.db").path)
        runBlocking { RoomClient.dataBase.settingDao.init() }
        go("/profile/")
        val profile = Host.follow(ProfileActivity::class.java)
        // The rows are used only after the settings have been loaded into the screen.
        Host.waitUntil { profile.appSetting != null }

        CookieManager.getInstance().setCookie("https://pan.baidu.com", "BDUSS=abc")
        // A cookie is set first, so finding it gone after the tap shows the row did clear it.
        profile.tap(R.id.profile_pan_clear_cookie_item)
        assertEquals(getStr(R.string.logout_done), ShadowToast.getTextOfLatestToast())
        assertNull(CookieManager.getInstance().getCookie("https://pan.baidu.com"))

        // A 2048-byte file gives the cache a non-zero size to clear.
        File(Host.app.cacheDir, "page.html").writeText("x".repeat(2048))
        profile.tap(R.id.profile_clear_cache_item)
        assertEquals("缓存清除成功", ShadowToast.getTextOfLatestToast())
        Host.waitUntil { Host.app.cacheDir.listFiles().isNullOrEmpty() }
        // the size shown is what remains once the deleting is done
        Host.waitUntil { profile.findViewById<TextView>(R.id.profile_cache_size).text == CacheUtil.getCacheSize(Host.app) }

        // updates come from the remote config; without it the check only says it failed
        profile.tap(R.id.profile_checkUpdate_item)
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast())
        // nor with a config that tells of no update
        ShadowToast.reset()
        // A config that carries no update info still ends in the failure toast.
        AppHolder.reimuConfig = GsonUtil.fromJson("""{"code":0,"result":{"ip":"127.0.0.1","proxyPort":0}}""", ReimuConfig::class.java)
        profile.tap(R.id.profile_checkUpdate_item)
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast())
        // Only a config with update info leads to a dialog; its content becomes the message and
        // its url the target of the view intent.
        AppHolder.reimuConfig = GsonUtil.fromJson(
            """{"code":0,"result":{"ip":"127.0.0.1","proxyPort":0,"updateInfo":{"code":14,"content":"修复了闪退","url":"https://blog.reimu.net/app.apk"}}}""",
            ReimuConfig::class.java
        )
        profile.tap(R.id.profile_checkUpdate_item)
        assertEquals("修复了闪退", latest().findViewById<TextView>(android.R.id.message).text.toString())
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://blog.reimu.net/app.apk", it.dataString)
        }
        profile.tap(R.id.profile_use_update_log_item)
        assertEquals("更新日志", shadowOf(latest()).title)

        profile.tap(R.id.profile_about_item)
        assertEquals(com.mivabex.reimu.ui.profile.AboutActivity::class.java.name, Host.started().component!!.className)
        profile.tap(R.id.profile_category_sort_item)
        assertEquals(CategorySortActivity::class.java.name, Host.started().component!!.className)

        // bookmarks of an old database come back only once the user agrees
        SQLiteDatabase.openOrCreateDatabase(Host.app.getDatabasePath("data.db").apply { parentFile!!.mkdirs() }, null).use {
            // The old table has its own columns (_id, title, url, time), which the restore copies
            // into the bookmark DAO.
            it.execSQL("create table mark_info (_id integer primary key autoincrement, title text, url text, time text)")
            it.execSQL("insert into mark_info (title, url, time) values ('旧收藏', 'https://blog.reimu.net/archives/5002', '20210101')")
        }
        // The read permission is granted before the restore row is tapped.
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        profile.tap(R.id.profile_restore_mark)
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.waitUntil { !latest().isShowing }
        // Declining closes the dialog and leaves the first bookmark page empty.
        assertTrue(runBlocking { RoomClient.dataBase.markDao.getPage(0) }.isEmpty())
        profile.tap(R.id.profile_restore_mark)
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == "恢复成功" }
        // Agreeing copies the single old row, so the first page holds only its title.
        assertEquals(listOf("旧收藏"), runBlocking { RoomClient.dataBase.markDao.getPage(0) }.map { it.title })
        // and again, from the old database opened anew
        ShadowToast.reset()
        profile.tap(R.id.profile_restore_mark)
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A second restore also reports success; the page is not checked again here.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == "恢复成功" }
    }
}
