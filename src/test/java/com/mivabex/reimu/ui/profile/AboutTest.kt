/*
 * Opens the about screen and checks its version label. It then taps the icon nine times quickly to
 * switch the stored flag on, and after a pause nine more times to switch it off, checking the
 * toast each time.
 */
package com.mivabex.reimu.ui.profile

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.repo.local.RoomClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AboutTest {

    @Test
    fun versionAndNineQuickTaps() {
        runBlocking { RoomClient.dataBase.settingDao.init() }
        go("/about/")
        val about = Host.follow(AboutActivity::class.java)
        assertEquals("版本: v3.1", about.findViewById<TextView>(R.id.about_version_name).text.toString())
        val icon = about.findViewById<View>(R.id.about_icon)
        fun oldDriver() = runBlocking { RoomClient.dataBase.settingDao.getSettingInfo()!!.oldDriver }

        repeat(9) { icon.performClick() }
        Host.waitUntil { oldDriver() == "true" }
        assertEquals("恭喜你成为老司机", ShadowToast.getTextOfLatestToast())

        // the count starts over after a pause; nine more taps turn it off again
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        repeat(9) { icon.performClick() }
        // Switching off stores an empty string, not "false".
        Host.waitUntil { oldDriver() == "" }
        assertEquals("你已经是个好孩子了", ShadowToast.getTextOfLatestToast())
    }
}
