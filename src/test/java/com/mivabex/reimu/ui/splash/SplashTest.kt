/*
 * Tests the configured splash image by building a config JSON, storing it in AppConfig.reimuConfig
 * and launching the launcher activity, then checking the cover, its link and whether the app goes
 * on to HomeActivity. config fixes everything but the count down and the time window. Three cases
 * run in order in one test, and each one overwrites reimuConfig before its own launch.
 */
package com.mivabex.reimu.ui.splash

import android.Manifest
import android.view.View
import android.widget.ImageView
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ui.detail.DetailActivity
import com.mivabex.reimu.ui.home.HomeActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    /**
     * The times are epoch seconds, in the same unit as now below. For example, config(1, now - 60,
     * now + 3600) puts now inside the window with a count down of 1.
     */
    private fun config(countDown: Int, start: Long, end: Long) =
        """{"code":0,"msg":"ok","result":{"ip":"127.0.0.1","proxyPort":0,"splash":{"src":"https://blog.reimu.net/wp-content/uploads/2021/07/5025-cover.png",""" +
            """"link":"https://blog.reimu.net/archives/5025","countDown":$countDown,"startTime":$start,"endTime":$end}}}"""

    @Test
    fun storedConfigShowsItsSplashInsideItsWindow() {
        // The IP matches the config's own ip field.
        AppConfig.reimuIp = "127.0.0.1"
        AppConfig.dbStatusInitialized = true
        shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Dividing by 1000 turns milliseconds into the seconds that the config's times use.
        val now = System.currentTimeMillis() / 1000

        // countDown 0 holds the splash: its image shows, the logo moves aside, a tap opens the link
        AppConfig.reimuConfig = config(0, now - 60, now + 3600)
        val held = Host.launchLauncher()
        val cover = held.findViewById<ImageView>(R.id.splash_cover)
        val logo = held.findViewById<View>(R.id.splash_logo)
        // The scale is compared exactly, so the wait ends only once the logo has reached 0.8 and
        // the cover has a drawable.
        Host.waitUntil(drawing = held.window.decorView) { cover.drawable != null && logo.scaleX == 0.8f }
        cover.performClick()
        // The tap must start DetailActivity and carry the link as the article URL extra.
        Host.started().let {
            assertEquals(DetailActivity::class.java.name, it.component!!.className)
            assertEquals("https://blog.reimu.net/archives/5025", it.getStringExtra(ActionManager.KEY_ARTICLE_URL))
        }
        // Even after three seconds, a count down of 0 has neither finished the splash nor started
        // anything.
        Host.idle(3_000)
        assertFalse(held.isFinishing)
        assertNull(shadowOf(Host.app).nextStartedActivity)

        // a splash with a count down goes on after it
        AppConfig.reimuConfig = config(1, now - 60, now + 3600)
        val counted = Host.launchLauncher()
        Host.waitUntil { counted.findViewById<ImageView>(R.id.splash_cover).drawable != null }
        assertNotNull(Host.follow(HomeActivity::class.java))

        // outside its time window the splash is not shown
        AppConfig.reimuConfig = config(0, now + 3600, now + 7200)
        val late = Host.launchLauncher()
        Host.follow(HomeActivity::class.java)
        // The cover is checked after the app has gone on, and it never received an image.
        assertNull(late.findViewById<ImageView>(R.id.splash_cover).drawable)
    }
}
