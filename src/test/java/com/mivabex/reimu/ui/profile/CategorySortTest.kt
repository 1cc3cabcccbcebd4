/*
 * Reorders the stored categories by dragging rows on the sort screen, reads the order back from
 * the saved JSON, and checks that the home screen builds its tabs in that order. drag() feeds the
 * list a raw touch sequence with main-looper time between events, so the press is held long enough
 * to pick a row up.
 */
package com.mivabex.reimu.ui.profile

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.ext.to
import com.mivabex.reimu.repo.bean.ArticleCate
import com.mivabex.reimu.ui.home.HomeActivity
import com.mivabex.reimu.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CategorySortTest {

    /**
     * Parses AppConfig.categories back into ArticleCate items, so the assertions see the saved
     * order rather than what the adapter shows.
     */
    private fun names() = AppConfig.categories.to<List<ArticleCate>>(object : TypeToken<List<ArticleCate>>() {}.type).map { it.name }

    /** A finger pressing on one item long enough to pick it up, then dropping it past another. */
    private fun drag(list: RecyclerView, from: Int, to: Int) {
        val a = list.findViewHolderForAdapterPosition(from)!!.itemView
        val b = list.findViewHolderForAdapterPosition(to)!!.itemView
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.left + a.width / 2f, a.top + a.height / 2f, 0))
        // A one-second hold after the down event lets the long press be recognised before any
        // movement.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // Steps run to 13 over a divisor of 10, so the finger ends 30 percent beyond the target's
        // centre; for rows 100 px apart the last move lands 130 px away, past the target.
        for (step in 1..13) {
            val x = a.left + a.width / 2f + (b.left - a.left) * step / 10f
            val y = a.top + a.height / 2f + (b.top - a.top) * step / 10f
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, b.left + b.width / 2f, b.top + b.height / 2f, 0))
        // Idles after the up event so the drop and the saving of the order finish before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    }

    @Test
    fun dragReordersCategoriesAndHomeFollows() {
        AppConfig.categories = """[{"name":"首页","slug":"home"},{"name":"安卓","slug":"android"},{"name":"游戏","slug":"game"},{"name":"动画","slug":"anime"}]"""
        go("/category_sort/")
        val sort = Host.follow(CategorySortActivity::class.java)
        val list = sort.findViewById<RecyclerView>(R.id.category_sort_list)
        Host.waitUntil(drawing = sort.window.decorView) { list.findViewHolderForAdapterPosition(3) != null }

        // Row 2 dropped past row 1 swaps the second and third categories.
        drag(list, 2, 1)
        assertEquals(listOf("首页", "游戏", "安卓", "动画"), names())
        // the front page stays first: it can't be picked up, nor can anything go before it
        drag(list, 0, 2)
        assertEquals("首页不可以拖动", ShadowToast.getTextOfLatestToast())
        // Dropping the last row at position 0 must still leave the front page first.
        drag(list, 3, 0)
        assertEquals("首页", names()[0])

        go("/home/")
        val home = Host.follow(HomeActivity::class.java)
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(names(), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }
}
