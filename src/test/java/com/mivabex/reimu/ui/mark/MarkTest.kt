/*
 * Checks the bookmark screen against bookmarks written straight into the local database. It covers
 * paging by 20, refresh, month headers, opening an article and deleting by long press. titles()
 * reads the adapter's items, so it shows both what was loaded and in what order. The order, the
 * day labels and the header positions asserted here all follow from the days given to each
 * bookmark when seeding.
 */
package com.mivabex.reimu.ui.mark

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.detail.DetailActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.widgets.StateLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MarkTest {

    @Test
    fun bookmarksPageGroupOpenAndDelete() {
        // 25 bookmarks over two months, ten in May
        runBlocking {
            (1..25).forEach {
                // Bookmarks 1 to 10 get May days 01 to 10, and 11 to 25 get June days 01 to 15, so
                // the month changes between list positions 9 and 10.
                val day = if (it <= 10) "202105%02d".format(it) else "202106%02d".format(it - 10)
                RoomClient.dataBase.markDao.add("收藏$it", "https://blog.reimu.net/archives/${5000 + it}", day)
            }
        }
        go("/mark/")
        val mark = Host.follow(MarkActivity::class.java)
        val list = mark.findViewById<RecyclerView>(R.id.mark_listView)
        val refresh = mark.findViewById<SmartRefreshLayout>(R.id.mark_refreshLayout)
        fun settle() = Host.waitUntil(drawing = mark.window.decorView) { refresh.state == RefreshState.None }
        fun titles() = (list.adapter as com.drakeet.multitype.MultiTypeAdapter).items.map { (it as com.mivabex.reimu.repo.local.entity.MarkEntity).title }

        // 20 a page, the next page without repeats, then no more
        Host.waitUntil { list.adapter!!.itemCount == 20 }
        refresh.autoLoadMore()
        Host.waitUntil(drawing = mark.window.decorView) { list.adapter!!.itemCount == 25 }
        // The second page adds exactly the remaining 5 in order, so no bookmark from the first
        // page is loaded twice.
        assertEquals((1..25).map { "收藏$it" }, titles())
        settle()
        refresh.autoLoadMore()
        settle()
        // After a load-more that found nothing more, a further one is refused.
        assertFalse(refresh.autoLoadMore())
        // a refresh starts over from the first page, and loading more brings back the rest
        refresh.autoRefresh()
        // The refresh must shrink the list back to the first 20 before loading more can bring it
        // to 25 again.
        Host.waitUntil(drawing = mark.window.decorView) { refresh.state == RefreshState.None && list.adapter!!.itemCount == 20 }
        assertTrue(refresh.autoLoadMore())
        Host.waitUntil(drawing = mark.window.decorView) { list.adapter!!.itemCount == 25 }
        settle()

        // a month header above the first bookmark of each month
        list.scrollToPosition(0)
        // Headers are measured on laid-out item views, so the positions in question must have view
        // holders first.
        Host.waitUntil(drawing = mark.window.decorView) { list.findViewHolderForAdapterPosition(1) != null }
        fun header(position: Int) = list.layoutManager!!.getTopDecorationHeight(list.findViewHolderForAdapterPosition(position)!!.itemView)
        // Position 0 starts May and has a header, position 1 is in the same month and has none,
        // and position 10 is the first June bookmark and has one.
        assertTrue(header(0) > 0)
        assertEquals(0, header(1))
        list.scrollToPosition(10)
        Host.waitUntil(drawing = mark.window.decorView) { list.findViewHolderForAdapterPosition(10) != null }
        assertTrue(header(10) > 0)
        list.scrollToPosition(0)
        Host.waitUntil(drawing = mark.window.decorView) { list.findViewHolderForAdapterPosition(0) != null }

        // a tap opens the article; a long press deletes it after confirming
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Bookmark 1 was added with the day 20210501, and its row shows only the day of the month.
        assertEquals("01", first.findViewById<TextView>(R.id.mark_item_day).text.toString())
        first.findViewById<View>(R.id.mark_item_card).performClick()
        Host.started().let {
            assertEquals(DetailActivity::class.java.name, it.component!!.className)
            assertEquals("https://blog.reimu.net/archives/5001", it.getStringExtra(ActionManager.KEY_ARTICLE_URL))
        }
        first.findViewById<View>(R.id.mark_item_card).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion is confirmed both in the adapter, 25 down to 24, and in the database, where the
        // URL is no longer marked.
        Host.waitUntil { list.adapter!!.itemCount == 24 && runBlocking { RoomClient.dataBase.markDao.isMark("https://blog.reimu.net/archives/5001") }.isEmpty() }

        // refreshing a list that has become empty stops and shows the empty view
        runBlocking { (2..25).forEach { RoomClient.dataBase.markDao.remove("https://blog.reimu.net/archives/${5000 + it}") } }
        // With every bookmark removed, the refresh finds nothing and must end idle in the empty
        // state.
        refresh.autoRefresh()
        Host.waitUntil(drawing = mark.window.decorView) {
            refresh.state == RefreshState.None &&
                mark.findViewById<StateLayout>(R.id.mark_stateLayout).currentState() == StateLayout.EMPTY_STATE
        }
    }
}
