/*
 * Walks one article page from start to end. It checks the HTML handed to the web view, then the
 * bottom bar, tags and comments that appear once the content has height. It then loads earlier
 * comments, opens the author and tag screens, toggles the bookmark with its database row, and
 * shows the save dialog for a tapped image. All steps share one activity, and every check that
 * depends on loading polls with Host.waitUntil. Order matters: the comment and tag checks need the
 * content to grow first.
 */
package com.mivabex.reimu.ui.detail

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.lujun.androidtagview.TagContainerLayout
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.article.ArticleActivity
import com.mivabex.reimu.ui.author.AuthorActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.widgets.StateLayout
import com.mivabex.reimu.widgets.h5.H5WebView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun articlePageShowsContentCommentsAndBookmark() {
        AppConfig.reimuIp = "127.0.0.1"
        val url = "https://blog.reimu.net/archives/5025"
        ActionManager.openDetail(url, "东方夜雀食堂")
        val detail = Host.follow(DetailActivity::class.java)
        val web = detail.findViewById<H5WebView>(R.id.detail_webView)
        Host.waitUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        // The page is read from the last loadDataWithBaseURL call, so these checks see the HTML
        // after the app's script, styles and image placeholder have gone in.
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        // the page carries the app's script and styles, with images behind the placeholder
        assertTrue(page.contains("function getSelectionStr()"))
        assertTrue(page.contains("id=\"twentyfifteen-style-css\""))
        assertTrue(page.contains("file:///android_asset/reimu.webp"))
        assertTrue(page.contains("经营夜雀的小食堂"))

        // once the page has laid out its content, the bottom bar, tags and comments follow
        Host.contentGrew(web, 2000)
        val bottom = detail.findViewById<View>(R.id.detail_bottomLayout)
        // The bar appears only after the content height reaches 2000, so the state and count
        // checks wait for it.
        Host.waitUntil { bottom.visibility == View.VISIBLE }
        assertEquals(StateLayout.NORMAL_STATE, detail.findViewById<StateLayout>(R.id.detail_stateLayout).currentState())
        assertEquals("12", detail.findViewById<TextView>(R.id.detail_commentCount).text.toString())
        val tags = detail.findViewById<TagContainerLayout>(R.id.detail_tag)
        assertEquals(listOf("汉化", "东方Project"), (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text.toString() })
        val comments = detail.findViewById<RecyclerView>(R.id.detail_commentList)
        // Five comments are there at first. The earlier page adds eight for a total of 13, and
        // after that its button is hidden.
        assertEquals(5, comments.adapter!!.itemCount)
        // the earlier page of comments is added below
        detail.findViewById<View>(R.id.detail_comment_pre).performClick()
        Host.waitUntil { comments.adapter!!.itemCount == 13 }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.detail_comment_pre).visibility)

        assertEquals("博丽灵梦", detail.findViewById<TextView>(R.id.detail_author_name).text.toString())
        detail.findViewById<View>(R.id.detail_author).performClick()
        // Each click is checked with Host.started() right after it, before the next click starts
        // another screen.
        assertEquals(AuthorActivity::class.java.name, Host.started().component!!.className)
        tags.getChildAt(0).performClick()
        Host.started().let {
            assertEquals(ArticleActivity::class.java.name, it.component!!.className)
            // The tag's own text becomes the keyword the article list opens with.
            assertEquals("汉化", it.getStringExtra(ActionManager.KEY_KEYWORD))
        }

        // the bookmark goes on and off
        val mark = detail.findViewById<TextView>(R.id.detail_mark)
        mark.performClick()
        Host.waitUntil { mark.text == "已收藏" }
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())
        // isMark returns a list, so exactly one row means the bookmark was stored once for this
        // url.
        assertEquals(1, runBlocking { RoomClient.dataBase.markDao.isMark(url) }.size)
        Thread.sleep(850) // a second tap within 800 ms counts as the same one
        mark.performClick()
        Host.waitUntil { mark.text == "收藏" }
        assertEquals("你变心了", ShadowToast.getTextOfLatestToast())
        // The second tap deletes the row, so the same lookup now returns an empty list.
        assertTrue(runBlocking { RoomClient.dataBase.markDao.isMark(url) }.isEmpty())

        // a tap on an image of the page offers to save its full size
        (shadowOf(web).getJavascriptInterface("app") as DetailActivity.DetailJs).openImage("0")
        // openImage takes the image index as a string, the way the page's bridge passes it. Index
        // 0 leads to the full-size url, which the dialog shows as its message.
        Host.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val save = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "https://blog.reimu.net/wp-content/uploads/2021/07/5025-cover.png",
            save.findViewById<TextView>(android.R.id.message).text.toString()
        )
        // The test only waits for the confirmed dialog to close, not for any file to appear.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { !save.isShowing }
    }
}
