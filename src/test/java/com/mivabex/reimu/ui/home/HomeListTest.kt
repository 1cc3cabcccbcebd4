/*
 * Exercises the home screen's tabbed article lists with paging switched on. The stored categories
 * decide the tabs, and each tab's fragment holds a refresh layout, a state layout and a list. The
 * local helpers always look up the fragment of the pager's current item, so after a tab change
 * they read the new page. The test walks through loading more, refreshing, reselecting a tab, the
 * page-jump dialog, the other categories, the back key, and finally a home screen with no
 * categories.
 */
package com.mivabex.reimu.ui.home

import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.widgets.StateLayout
import com.mivabex.reimu.widgets.dialog.PagingDialog
import com.mivabex.reimu.widgets.theme.TintSmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeListTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun tabsLoadPageAndJump() {
        AppConfig.reimuIp = "127.0.0.1"
        // Three categories give three tabs; the first is the front page, whose page counts the
        // assertions below rely on.
        AppConfig.categories = """[{"name":"首页","slug":"home"},{"name":"游戏","slug":"game"},{"name":"公告","slug":"notice"}]"""
        runBlocking {
            RoomClient.dataBase.settingDao.init()
            val setting = RoomClient.dataBase.settingDao.getSettingInfo()!!
            // Paging is switched on in the stored settings before the screen opens.
            RoomClient.dataBase.settingDao.updateSetting(setting.copy(usePaging = "true"))
        }
        go("/home/")
        val home = Host.follow(HomeActivity::class.java)
        val pager = home.findViewById<ViewPager>(R.id.home_viewpager)
        fun page() = home.fragmentList[pager.currentItem].requireView()
        fun list() = page().findViewById<RecyclerView>(R.id.articleListView)
        fun refresh() = page().findViewById<TintSmartRefreshLayout>(R.id.article_refreshLayout)
        fun state() = page().findViewById<StateLayout>(R.id.article_stateLayout).currentState()
        // Waits until the refresh layout is idle again, so the next load-more starts from a
        // settled state.
        fun settle() = Host.waitUntil(drawing = home.window.decorView) { refresh().state == RefreshState.None }

        // the front page: 10 articles a page, three pages in all
        Host.waitUntil { list().adapter!!.itemCount == 10 }
        refresh().autoLoadMore()
        Host.waitUntil(drawing = home.window.decorView) { list().adapter!!.itemCount == 20 }
        settle()
        refresh().autoLoadMore()
        // Pages hold 10 articles: 10, then 20, then 25 means the third page has only 5, so it is
        // the last one.
        Host.waitUntil(drawing = home.window.decorView) { list().adapter!!.itemCount == 25 }
        settle()
        // With the last page loaded, another load-more returns false, while a refresh is still
        // accepted and brings the list back to the first 10.
        assertFalse(refresh().autoLoadMore())
        assertTrue(refresh().autoRefresh())
        Host.waitUntil(drawing = home.window.decorView) { list().adapter!!.itemCount == 10 && state() == StateLayout.NORMAL_STATE }

        // reselecting the tab scrolls the list back to the top
        list().scrollToPosition(9)
        // The first visible position must first move off 0, or the later check for 0 would pass
        // without any scrolling.
        Host.waitUntil(drawing = home.window.decorView) { (list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0 }
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        Host.waitUntil(drawing = home.window.decorView) { (list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0 }

        // the paging button jumps to a page; a page out of range only toasts
        home.findViewById<android.view.View>(R.id.home_fab).performClick()
        val dialog = ShadowDialog.getLatestDialog() as PagingDialog
        // Page 9 is past the three pages, so confirming only shows the error toast and leaves the
        // list alone.
        dialog.findViewById<EditText>(R.id.paging_dialog_edit).setText("9")
        dialog.findViewById<android.view.View>(R.id.paging_dialog_confirm).performClick()
        assertEquals("请输入正确页数", ShadowToast.getTextOfLatestToast())
        Thread.sleep(850) // a second tap within 800 ms counts as the same one
        dialog.findViewById<EditText>(R.id.paging_dialog_edit).setText("3")
        // With the record switch on, jumping to page 3 also stores 3 as the front page's recorded
        // page; page 3 holds the last 5 articles.
        dialog.findViewById<SwitchMaterial>(R.id.paging_record_switch).isChecked = true
        dialog.findViewById<android.view.View>(R.id.paging_dialog_confirm).performClick()
        Host.waitUntil { list().adapter!!.itemCount == 5 && state() == StateLayout.NORMAL_STATE }
        // the front page's page is recorded
        assertEquals(3, AppConfig.pagingRecordIndex)

        // each tab loads its own category; an empty category shows the empty view
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        // Tab 1 loads its own category, a full page of 10; tab 2's category has no articles and
        // ends in the empty state.
        Host.waitUntil { pager.currentItem == 1 && list().adapter!!.itemCount == 10 }
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        Host.waitUntil { pager.currentItem == 2 && state() == StateLayout.EMPTY_STATE }

        // back twice leaves
        home.onBackPressed()
        // The first back press does not finish the screen; only the second one does.
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)

        // with no stored categories there is no page, and the paging button finds none
        AppConfig.categories = "[]"
        go("/home/")
        val bare = Host.follow(HomeActivity::class.java)
        bare.findViewById<android.view.View>(R.id.home_fab).performClick()
        // With an empty category list no fragment is made, and tapping the jump button with no
        // page must not fail.
        assertTrue(bare.fragmentList.isEmpty())
    }
}
