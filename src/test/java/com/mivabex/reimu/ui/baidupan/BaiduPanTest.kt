package com.mivabex.reimu.ui.baidupan

import android.content.Intent
import android.util.Base64
import android.webkit.CookieManager
import android.widget.TextView
import com.google.gson.Gson
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.repo.bean.BDLink
import com.mivabex.reimu.repo.bean.BaiduFileInfo
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaiduPanTest {

    /**
     * The logid each BDLink must carry: the BAIDUID cookie value, Base64-encoded with no line
     * breaks.
     */
    private val logid = Base64.encodeToString("7F3A0C2B9E:FG=1".toByteArray(), Base64.NO_WRAP)

    /** The pan site's part: its page loads with the BAIDUID cookie, it reports with the token, jQuery goes in. */
    private fun siteLoads(pan: BaiduPanActivity) {
        val page = shadowOf(pan.webView!!)
        // Both page events are fired by hand, because the shadow web view runs no page.
        page.webViewClient.onPageStarted(pan.webView, page.lastLoadedUrl, null)
        page.webViewClient.onPageFinished(pan.webView, page.lastLoadedUrl)
        // before the login the report comes without the token, and the screen waits for the next one
        page.webViewClient.shouldInterceptRequest(pan.webView, Host.webRequest("https://pan.baidu.com/api/report/user?timestamp=0", tapped = false))
        page.webViewClient.shouldInterceptRequest(pan.webView, Host.webRequest("https://pan.baidu.com/api/report/user?bdstoken=5a1e9d&timestamp=1", tapped = false))
        Host.waitUntil { page.lastEvaluatedJavascript == "javascript:insertJquery();" }
        // Answering "true" reports jQuery as loaded, after which the saves start.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
    }

    /** The call the screen made last to the injected script: its folder, link and finish flag. */
    private fun lastSave(pan: BaiduPanActivity): Triple<String, BDLink, Boolean> {
        // Groups: the quoted folder, the BDLink JSON object, and the true/false finish flag.
        val call = Regex("javascript:saveFile\\('(.*)',(\\{.*\\}),(true|false)\\);").find(shadowOf(pan.webView!!).lastEvaluatedJavascript)!!
        return Triple(call.groupValues[1], Gson().fromJson(call.groupValues[2], BDLink::class.java), call.groupValues[3].toBoolean())
    }

    @Test
    fun parsedFilesAreSavedIntoThePanFolderOneByOne() {
        // Given without a trailing slash; saveFile receives "/幻想乡/".
        AppConfig.panDir = "/幻想乡"
        // Set before the screen opens, because the logid is taken from these cookies.
        CookieManager.getInstance().setCookie("https://pan.baidu.com", "BAIDUID=7F3A0C2B9E:FG=1")
        CookieManager.getInstance().setCookie("https://pan.baidu.com", "PANWEB=1")
        // The two codes are joined by a backslash followed by n, not by a newline. The name comes
        // after the last '#' of the second code.
        ActionManager.parseBaiduFileInfo(
            "bdpan://UmVpbXVfUlBHX1BhY2sxLjd6fDczNDAwMzIwMHwxNGM3ODBlZTE2NjJmZjBmODY0ZWVlYjJkYmFhNTMxOHwxMDQ3NjQ0ZDg3ZTFmMTU4M2RmNWExZmIyMDYxMjRhNg==" +
                "\\nF9C14BFDD761C3EABE9B74F8EC5BAEAD#F4D9908A8643D1D880211C39661CA44E#524288000#[御所]经典RPG合集_part2.zip"
        )
        val pan = Host.follow(BaiduPanActivity::class.java)
        val page = shadowOf(pan.webView!!)
        assertEquals("https://pan.baidu.com/wap/home", page.lastLoadedUrl)
        assertTrue(page.lastEvaluatedJavascript.startsWith("javascript:") && "function saveFile" in page.lastEvaluatedJavascript)
        assertTrue(page.getJavascriptInterface("app") is BaiduPanActivity.PanJs)

        // with the logid from the cookies and the token from the report, each file goes to saveFile
        siteLoads(pan)
        Host.waitUntil { page.lastEvaluatedJavascript.startsWith("javascript:saveFile") }
        // Only the call for the last file has the finish flag set to true.
        assertEquals(Triple("/幻想乡/", BDLink("5a1e9d", logid, "14c780ee1662ff0f864eeeb2dbaa5318", "1047644d87e1f1583df5a1fb206124a6", "734003200", "Reimu_RPG_Pack1.7z"), false), lastSave(pan))
        // The second file's saveFile call comes before any result for the first.
        Host.waitUntil { lastSave(pan).second.name != "Reimu_RPG_Pack1.7z" }
        assertEquals("[御所]经典RPG合集_part2.zip" to true, lastSave(pan).let { it.second.name to it.third })

        // the script reports each result through the bridge; after the last the screen closes
        val bridge = page.getJavascriptInterface("app") as BaiduPanActivity.PanJs
        bridge.saveResult(true, "Reimu_RPG_Pack1.7z", "", false)
        // true as the last argument marks the final result, after which the screen closes by
        // itself.
        bridge.saveResult(false, "[御所]经典RPG合集_part2.zip", "errno:-8", true)
        val dialog = ShadowDialog.getLatestDialog()
        // Six lines: script init, folder, file count, one line per file, then the auto-finish
        // notice.
        Host.waitUntil { dialog.findViewById<TextView>(R.id.save_dialog_content).text.lines().size == 6 }
        assertEquals(
            listOf(getStr(R.string.init_script), "保存目录：/幻想乡", "共 2 个文件", "Reimu_RPG_Pack1.7z 保存成功",
                "[御所]经典RPG合集_part2.zip 保存失败：errno:-8", getStr(R.string.baidupan_auto_finish)),
            dialog.findViewById<TextView>(R.id.save_dialog_content).text.lines()
        )
        // The screen does not close at once on the final result.
        assertFalse(pan.isFinishing)
        Host.waitUntil { pan.isFinishing }
        assertFalse(dialog.isShowing)

        // an empty list toasts and closes; BAIDUID, the only cookie now, still gives the logid
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().setCookie("https://pan.baidu.com", "BAIDUID=7F3A0C2B9E:FG=1")
        // Launched directly with an empty list under "data", the same key the parse flow fills.
        val empty = Host.launch(Intent(Host.app, BaiduPanActivity::class.java).putParcelableArrayListExtra("data", arrayListOf<BaiduFileInfo>())) as BaiduPanActivity
        siteLoads(empty)
        Host.waitUntil { empty.isFinishing }
        assertEquals(getStr(R.string.empty_badidu_file_list), ShadowToast.getTextOfLatestToast())
    }
}
