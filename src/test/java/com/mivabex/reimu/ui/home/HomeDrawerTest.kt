/*
 * Drives the home screen's side drawer end to end under Robolectric. It seeds the stored user
 * info, opens the home screen, checks the drawer header and the sidebar list, then follows each
 * drawer entry in turn. The sidebar content comes through the class rule, so the app's host
 * setting is pointed at the local machine before the screen opens. The two private helpers flatten
 * a view tree, so texts inside recycled sidebar rows can be found without knowing their layout.
 */
package com.mivabex.reimu.ui.home

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.detail.DetailActivity
import com.mivabex.reimu.ui.mark.MarkActivity
import com.mivabex.reimu.ui.profile.ProfileActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeDrawerTest {

    /**
     * The rule is kept in the companion and exposed as a static getter, so JUnit treats it as a
     * class rule that is set up once before the test and torn down after it.
     */
    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun drawerShowsSidebarUserAndTheme() {
        AppConfig.reimuIp = "127.0.0.1"
        runBlocking {
            // The settings row is created first so the update below has a row to change; the name
            // written here is the one the drawer header must show.
            RoomClient.dataBase.settingDao.init()
            RoomClient.dataBase.settingDao.updateUserInfo("灵梦", "reimu@blog.reimu.net", "false", "false")
        }
        go("/home/")
        val home = Host.follow(HomeActivity::class.java)
        val drawer = home.findViewById<DrawerLayout>(R.id.home_drawerLayout)
        val sidebar = home.findViewById<RecyclerView>(R.id.home_drawer_list)
        // Four sidebar items are expected once loading ends; the header name is only read after
        // this point.
        Host.waitUntil { sidebar.adapter!!.itemCount == 4 }
        assertEquals("灵梦", home.findViewById<TextView>(R.id.home_drawer_name).text.toString())

        home.findViewById<View>(R.id.home_avatar).performClick()
        Host.waitUntil(drawing = home.window.decorView) { drawer.isDrawerOpen(GravityCompat.START) }
        assertTrue(texts(sidebar).any { it.contains("欢迎来到御所") })
        // Position 1 is scrolled into view so the link rows after the first item are laid out and
        // their texts can be found.
        sidebar.scrollToPosition(1)
        Host.waitUntil(drawing = home.window.decorView) { texts(sidebar).containsAll(listOf("传送阵", "新人必读", "站长博丽灵梦")) }

        // a doorway link opens through ActionManager: an article of the blog opens its page
        views(sidebar).first { it is TextView && it.text == "新人必读" }.performClick()
        val article = Host.started()
        assertEquals(DetailActivity::class.java.name, article.component!!.className)
        assertTrue(article.getStringExtra(ActionManager.KEY_ARTICLE_URL)!!.startsWith("https://blog.reimu.net/archives/"))

        // the day/night switch re-themes the screen
        home.findViewById<View>(R.id.drawer_setting_theme).performClick()
        // Checking the stored theme, the switch and a real view's background together shows that
        // the click changed both the setting and the drawn colours.
        assertEquals("night", AppConfig.currentTheme)
        assertTrue(home.findViewById<CompoundButton>(R.id.drawer_theme_switch).isChecked)
        assertEquals(
            ContextCompat.getColor(home, R.color.night_background),
            (home.findViewById<View>(R.id.home_search_box).background as ColorDrawable).color
        )

        // Each row is checked through the most recently started intent, so these clicks must run
        // one at a time with an assertion after each.
        home.findViewById<View>(R.id.drawer_go_mark).performClick()
        assertEquals(MarkActivity::class.java.name, Host.started().component!!.className)
        home.findViewById<View>(R.id.drawer_go_profile).performClick()
        assertEquals(ProfileActivity::class.java.name, Host.started().component!!.className)
    }

    /**
     * Builds a pre-order list of the view and all its descendants: a ViewGroup adds each child's
     * subtree in child order, and any other view yields only itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }
}
