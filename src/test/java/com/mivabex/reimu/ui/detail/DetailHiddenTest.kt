/*
 * Checks the hidden content of an article page. The loaded HTML keeps the <pre> block behind its
 * tip and adds the night styles. A swipe sequence makes the page run unlock(), and text selected
 * and passed through the "提取文件" action starts the pan screen with the parsed files. With oldDriver
 * set, a reopened page unlocks by itself. The settings row is created before the first open, so
 * the later getSettingInfo()!! has a row to read.
 */
package com.mivabex.reimu.ui.detail

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.repo.bean.BaiduFileInfo
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.baidupan.BaiduPanActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.widgets.h5.H5WebView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailHiddenTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    /**
     * Opens the article and waits until the web view has received its HTML through
     * loadDataWithBaseURL. Callers get both the activity and the web view, so they can read the
     * page and the scripts it runs.
     */
    private fun open(): Pair<DetailActivity, H5WebView> {
        ActionManager.openDetail("https://blog.reimu.net/archives/5015")
        val detail = Host.follow(DetailActivity::class.java)
        val web = detail.findViewById<H5WebView>(R.id.detail_webView)
        Host.waitUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        return detail to web
    }

    @Test
    fun hiddenBlocksOpenByGestureOrSettingAndCodesGoToThePanHelper() {
        AppConfig.reimuIp = "127.0.0.1"
        AppConfig.currentTheme = "night"
        runBlocking { RoomClient.dataBase.settingDao.init() }
        val (detail, web) = open()
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        // the <pre> block sits behind its tip, and the night styles come last
        assertTrue(page.contains("</pre><div id='tip'"))
        assertTrue(page.contains("id=\"night-css\""))

        // the secret swipes ↑↑↓↓↑↓↑↓ lift the barrier
        "↑↑↓↓↑↓↑↓".forEach { if (it == '↑') Host.swipe(detail, 300f, 100f) else Host.swipe(detail, 100f, 300f) }
        // Each ↑ swipe goes from y 300 to 100 and each ↓ from 100 to 300. After all eight, the
        // test waits for unlock() to be the last script run, then checks the toast.
        Host.waitUntil { shadowOf(web).lastEvaluatedJavascript == "javascript:unlock()" }
        assertEquals("结界已解除", ShadowToast.getTextOfLatestToast())

        // codes selected in the page go to the pan helper through the "提取文件" action
        val mode = web.startActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }, ActionMode.TYPE_FLOATING)!!
        // The item is looked up by its title in the menu the web view builds. The callback answers
        // true, so the mode is created at all.
        val extract = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.first { it.title == "提取文件" }
        mode.menu.performIdentifierAction(extract.itemId, 0)
        val v1 = "bdpan://UmVpbXVfUlBHX1BhY2sxLjd6fDczNDAwMzIwMHwxNGM3ODBlZTE2NjJmZjBmODY0ZWVlYjJkYmFhNTMxOHwxMDQ3NjQ0ZDg3ZTFmMTU4M2RmNWExZmIyMDYxMjRhNg=="
        val v2 = "F9C14BFDD761C3EABE9B74F8EC5BAEAD#F4D9908A8643D1D880211C39661CA44E#524288000#[御所]经典RPG合集_part2.zip"
        // The action only asks the page for its selection. Nothing starts until the answer comes
        // back through the callback.
        assertEquals("javascript:getSelectionStr()", shadowOf(web).lastEvaluatedJavascript)
        // what the page's getSelectionStr() answers, as JSON
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"$v1\\n$v2\"")
        // The answer is one JSON string with an escaped \n between the two lines. The started
        // intent carries one file per line, in the same order.
        val pan = Host.started()
        assertEquals(BaiduPanActivity::class.java.name, pan.component!!.className)
        assertEquals(
            listOf("Reimu_RPG_Pack1.7z", "[御所]经典RPG合集_part2.zip"),
            pan.getParcelableArrayListExtra<BaiduFileInfo>("data")!!.map { it.name }
        )

        // with the old-driver setting the page opens unlocked
        runBlocking {
            val setting = RoomClient.dataBase.settingDao.getSettingInfo()!!
            // copy() changes only oldDriver, so the rest of the row stays as init() left it.
            RoomClient.dataBase.settingDao.updateSetting(setting.copy(oldDriver = "true"))
        }
        val (_, again) = open()
        // No swipes this time. unlock() arriving on the fresh web view shows that the setting
        // alone lifts the barrier.
        Host.waitUntil { shadowOf(again).lastEvaluatedJavascript == "javascript:unlock()" }
    }
}
