package com.mivabex.reimu.ui.common

import androidx.appcompat.widget.Toolbar
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ui.common.activity.BrowserActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    @Test
    fun panLinksOpenInTheInternalBrowser() {
        AppConfig.panOpenInternal = true
        ActionManager.openUrl("https://pan.baidu.com/s/1YaSuZu5025")

        val browser = Host.follow(BrowserActivity::class.java)
        assertNotNull(browser.findViewById<Toolbar>(R.id.browser_toolbar))
        val page = shadowOf(browser.webView!!)
        assertEquals("https://pan.baidu.com/s/1YaSuZu5025", page.lastLoadedUrl)
        // back walks the page's history first, then leaves
        page.setCanGoBack(true)
        browser.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(browser.isFinishing)
        page.setCanGoBack(false)
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
    }
}
