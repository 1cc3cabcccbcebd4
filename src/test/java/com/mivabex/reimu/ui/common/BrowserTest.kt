package com.mivabex.reimu.ui.common

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ui.common.activity.BrowserActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    /** The page navigates, as a tapped link or a redirect does; what the web view loads enters its history. */
    private fun navigate(browser: BrowserActivity, link: String) = with(shadowOf(browser.webView!!)) {
        // The link must load in this web view. The shadow keeps no history of its own, so the
        // loaded URL is pushed by hand.
        webViewClient.shouldOverrideUrlLoading(browser.webView, Host.webRequest(link, tapped = true))
        pushEntryToHistory(lastLoadedUrl)
    }

    @Test
    fun panLinksOpenInTheInternalBrowser() {
        // With this on, pan links go to BrowserActivity.
        AppConfig.panOpenInternal = true
        ActionManager.openUrl("https://pan.baidu.com/s/1YaSuZu5025")

        val browser = Host.follow(BrowserActivity::class.java)
        assertNotNull(browser.findViewById<Toolbar>(R.id.browser_toolbar))
        val page = shadowOf(browser.webView!!)
        assertEquals("https://pan.baidu.com/s/1YaSuZu5025", page.lastLoadedUrl)
        // The shadow's history starts empty, so the first page goes in by hand to give back
        // something to walk.
        page.pushEntryToHistory(page.lastLoadedUrl)
        // the page's own links, on the pan and on the login host, load in the same web view
        navigate(browser, "https://pan.baidu.com/s/1other")
        assertEquals("https://pan.baidu.com/s/1other", page.lastLoadedUrl)
        navigate(browser, "https://passport.baidu.com/v2/?login")
        assertEquals("https://passport.baidu.com/v2/?login", page.lastLoadedUrl)
        // Neither link started another activity.
        assertNull(shadowOf(Host.app).nextStartedActivity)
        // back walks the page's history first, then leaves
        browser.onBackPressed()
        browser.onBackPressed()
        // History holds three entries. Two backs walk from the login page to the first pan page.
        assertEquals(2, page.goBackInvocations)
        assertEquals("https://pan.baidu.com/s/1YaSuZu5025", browser.webView!!.copyBackForwardList().currentItem!!.url)
        assertFalse(browser.isFinishing)
        browser.onBackPressed()
        // At the start of the history, back finishes the activity.
        assertTrue(browser.isFinishing)

        // The window and selection checks below still use this web view after the activity is
        // finishing.
        val view = browser.webView!!
        // each window a page opens gets a web view of its own, as the platform requires
        val popups = List(2) {
            val transport = view.WebViewTransport()
            // isDialog is false and isUserGesture is true. The new web view comes back through the
            // transport.
            shadowOf(view).webChromeClient.onCreateWindow(view, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
            transport.webView
        }
        // Each window must get a separate web view; giving one view to two windows is not allowed.
        assertNotSame(popups[0], popups[1])
        // a selection whose callback declines brings no action mode
        assertNull(view.startActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
            override fun onDestroyActionMode(mode: ActionMode?) {}
        }, ActionMode.TYPE_FLOATING))
    }
}
