/*
 * A Robolectric test of the first start while no blog answers at 127.0.0.1. The launcher must be
 * the splash screen, its first-run question must appear, and the neutral button must lead to Home.
 * After that the test checks that the splash is finishing, the database flag is set, the file and
 * settings row exist, and the category tabs are present. It ends by waiting for the first article
 * list to reach its error view.
 */
package com.mivabex.reimu

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.mivabex.reimu.ui.home.HomeActivity
import com.mivabex.reimu.ui.splash.SplashActivity
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.widgets.StateLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun firstRunQuestionLeadsHome() {
        AppConfig.reimuIp = "127.0.0.1"
        shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val splash = Host.launchLauncher()
        assertTrue(splash is SplashActivity)
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        // The message is compared exactly, so changing its string resource fails here.
        assertEquals("上个版本启动闪退吗？", question.findViewById<TextView>(android.R.id.message).text.toString())
        question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()

        val home = Host.follow(HomeActivity::class.java)
        assertTrue(splash.isFinishing)
        // The flag becomes true once the first start has finished setting up the database.
        assertTrue(AppConfig.dbStatusInitialized)
        // with storage granted the database lives in the app's external files, holding the settings row
        assertTrue(File(Host.app.getExternalFilesDir(null), "data.db").exists())
        assertNotNull(runBlocking { RoomClient.dataBase.settingDao.getSettingInfo() })
        // one tab per stored category, the front page first
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout)
        // A fixed count: adding or removing a stored category means changing this 14.
        assertEquals(14, tabs.tabCount)
        assertEquals("首页", tabs.getTabAt(0)!!.text)
        // with no blog to reach, the list shows its error view
        val page = home.fragmentList[0].requireView().findViewById<StateLayout>(R.id.article_stateLayout)
        // This waits up to the default ten seconds for the failed load to reach the error view.
        Host.waitUntil { page.currentState() == StateLayout.ERROR_STATE }
    }
}
