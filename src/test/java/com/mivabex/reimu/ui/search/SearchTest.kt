/*
 * Tests the search screen: the history tags, empty and failing searches, searching from a tag,
 * clearing the history, searching after the screen is recreated, and refusal while the app lock is
 * on. Results are shown by the screen's listFragment, whose article list and state layout are
 * looked up afresh each time through results() or a new lookup. The history lives in the local
 * database and is seeded with 25 entries before the screen opens.
 */
package com.mivabex.reimu.ui.search

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import co.lujun.androidtagview.TagContainerLayout
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.widgets.StateLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun searchShowsResultsAndKeepsHistory() {
        AppConfig.reimuIp = "127.0.0.1"
        runBlocking {
            RoomClient.dataBase.settingDao.init()
            // 25 old searches: only the 20 newest are kept
            (1..25).forEach { RoomClient.dataBase.searchHistoryDao.addSearchHistory("旧$it", it.toLong()) }
        }
        // disableSearch is passed as false here; the locked case at the end leaves it out.
        go("/search/", bundleOf("disableSearch" to false))
        val search = Host.follow(SearchActivity::class.java)
        val history = search.findViewById<TagContainerLayout>(R.id.search_historyList)
        fun tags() = (0 until history.childCount).map { (history.getChildAt(it) as TextView).text.toString() }
        Host.waitUntil { history.childCount == 20 }
        // The entries were timed 1 to 25, so the 20 newest are 25 down to 6, newest first.
        assertEquals((25 downTo 6).map { "旧$it" }, tags())

        val keyword = search.findViewById<EditText>(R.id.search_activity_keyword)
        // Searching with an empty box only shows a toast.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast())

        keyword.setText("汉化")
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = { search.listFragment!!.requireView().findViewById<RecyclerView>(R.id.articleListView) }
        // The results fragment may not have its view yet right after the search, so its view is
        // checked for null first.
        Host.waitUntil { search.listFragment?.view != null && results().adapter!!.itemCount > 0 }

        keyword.setText("不存在的东西")
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val state = search.listFragment!!.requireView().findViewById<StateLayout>(R.id.article_stateLayout)
        Host.waitUntil { state.currentState() == StateLayout.EMPTY_STATE }
        // The empty view's tip names the keyword that found nothing.
        assertTrue(search.listFragment!!.requireView().findViewById<TextView>(R.id.state_tip).text.contains("不存在的东西"))

        // clearing the keyword brings back the history, newest first
        keyword.setText("")
        // Both searches were added to the history, the later one first.
        Host.waitUntil { tags().take(2) == listOf("不存在的东西", "汉化") }
        // a history tag searches again
        history.getChildAt(1).performClick()
        Host.waitUntil { keyword.text.toString() == "汉化" && results().adapter!!.itemCount > 0 }
        keyword.setText("")
        search.findViewById<View>(R.id.search_clear_history).performClick()
        // Clearing empties both the tag view and the stored history, and shows the empty-history
        // view.
        Host.waitUntil { history.childCount == 0 }
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.search_history_empty).visibility)
        assertTrue(runBlocking { RoomClient.dataBase.searchHistoryDao.getAllSearchHistory() }.isEmpty())

        // after a rotation, the restored results take the next keyword, under one history
        val turned = Robolectric.buildActivity(SearchActivity::class.java, Intent(Host.app, SearchActivity::class.java).putExtra("disableSearch", false)).setup()
        turned.get().findViewById<EditText>(R.id.search_activity_keyword).run { setText("汉化"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        Host.waitUntil { turned.get().listFragment?.view?.findViewById<StateLayout>(R.id.article_stateLayout)?.currentState() == StateLayout.NORMAL_STATE }
        turned.recreate()
        turned.get().findViewById<EditText>(R.id.search_activity_keyword).run { setText("不存在的东西"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        Host.waitUntil { turned.get().listFragment!!.requireView().findViewById<StateLayout>(R.id.article_stateLayout).currentState() == StateLayout.EMPTY_STATE }
        // After the recreation and a second search, there must be exactly one history fragment.
        assertEquals(1, turned.get().supportFragmentManager.fragments.count { it is SearchHistoryFragment })

        // opened without leave while the app lock is on, search refuses and closes
        runBlocking {
            val setting = RoomClient.dataBase.settingDao.getSettingInfo()!!
            // The password lock is switched on in the stored settings before search is opened
            // again.
            RoomClient.dataBase.settingDao.updateSetting(setting.copy(usePassword = "true"))
        }
        go("/search/")
        val locked = Host.follow(SearchActivity::class.java)
        // The locked screen finishes itself and shows a toast.
        Host.waitUntil { locked.isFinishing }
        assertEquals("暂时无法搜索", ShadowToast.getTextOfLatestToast())
    }
}
