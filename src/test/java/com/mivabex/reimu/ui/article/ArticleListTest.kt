/*
 * A Robolectric test of the routed article lists against the blog server. It first turns paging on
 * in the stored settings. A tag route must give page type 0, the tag as title, ten items and a
 * paging dialog showing two pages. A category route must give page type 1, its first argument as
 * title, its second as keyword, and the empty view.
 */
package com.mivabex.reimu.ui.article

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.widgets.StateLayout
import com.mivabex.reimu.widgets.dialog.PagingDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ArticleListTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun tagAndCategoryListsComeThroughTheRoute() {
        AppConfig.reimuIp = "127.0.0.1"
        runBlocking {
            // init runs before the read, whose !! needs a stored row.
            RoomClient.dataBase.settingDao.init()
            val setting = RoomClient.dataBase.settingDao.getSettingInfo()!!
            // copy keeps every other setting. Only paging changes, and that is what makes the
            // paging button appear.
            RoomClient.dataBase.settingDao.updateSetting(setting.copy(usePaging = "true"))
        }

        // a tag's list: the route carries no title, so the tag itself is the title
        ActionManager.openTag("汉化")
        val tag = Host.follow(ArticleActivity::class.java)
        assertEquals(0, tag.pageType)
        assertEquals("汉化", tag.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val list = tag.findViewById<RecyclerView>(R.id.articleListView)
        // Ten is the size of the first page the server returns for this tag.
        Host.waitUntil { list.adapter!!.itemCount == 10 }
        // the paging button shows when paging is on, and knows the list has two pages
        val fab = tag.findViewById<View>(R.id.article_fab)
        // The button only becomes visible after the list has loaded.
        Host.waitUntil { fab.visibility == View.VISIBLE }
        fab.performClick()
        val paging = ShadowDialog.getLatestDialog() as PagingDialog
        // The title shows the total number of pages and then the current one, here 2 and 1.
        assertEquals("跳页(总:2,当前:1)", paging.findViewById<TextView>(R.id.paging_dialog_title).text.toString())
        // The dialog is dismissed so that it stays out of the way of the next activity.
        paging.dismiss()

        // a category's list under its name; one without articles shows the empty view
        ActionManager.openCategory("公告", "notice")
        val category = Host.follow(ArticleActivity::class.java)
        assertEquals(1, category.pageType)
        // openCategory's second argument becomes the keyword, and its first becomes the title.
        assertEquals("notice", category.keyword)
        assertEquals("公告", category.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val state = category.findViewById<StateLayout>(R.id.article_stateLayout)
        // The server returns no articles for this category, so the list settles on the empty view.
        Host.waitUntil { state.currentState() == StateLayout.EMPTY_STATE }
    }
}
