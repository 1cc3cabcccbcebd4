/*
 * Exercises the reply sheet of an article page. An empty text is refused with a toast, and a
 * missing name and email shows a tip that opens the profile screen. With a filled profile, the
 * comment is posted with its tail and version line, and a reply to a comment carries that comment
 * as parent. Sending the same comment again fails. The sheet is found by its fragment tag on each
 * use, and the blog's log records what each post carried.
 */
package com.mivabex.reimu.ui.detail

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.detail.fragment.ReplyFragment
import com.mivabex.reimu.ui.profile.ProfileActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.widgets.h5.H5WebView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReplyTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun replySheetPostsCommentsWithTailAndParent() {
        AppConfig.reimuIp = "127.0.0.1"
        runBlocking { RoomClient.dataBase.settingDao.init() }
        val url = "https://blog.reimu.net/archives/5020"
        ActionManager.openDetail(url)
        val detail = Host.follow(DetailActivity::class.java)
        val web = detail.findViewById<H5WebView>(R.id.detail_webView)
        Host.waitUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        // Comments load only after the content has height, so it is grown before waiting for the
        // two comments.
        Host.contentGrew(web, 2000)
        val comments = detail.findViewById<RecyclerView>(R.id.detail_commentList)
        Host.waitUntil { comments.adapter!!.itemCount == 2 }

        // The sheet is looked up on each call rather than kept, because the fragment under the tag
        // can change between replies and is absent once dismissed.
        fun sheet() = detail.supportFragmentManager.findFragmentByTag("reply") as ReplyFragment?
        fun send(text: String) {
            // The sheet's view is created after the click that shows it, so the helper waits for
            // it before typing.
            Host.waitUntil { sheet()?.view != null }
            sheet()!!.requireView().findViewById<EditText>(R.id.reply_content).setText(text)
            sheet()!!.requireView().findViewById<View>(R.id.reply_send).performClick()
        }

        detail.findViewById<View>(R.id.detail_reply).performClick()
        send("")
        // An empty text stops before any request is sent; the toast is the only sign of it.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == getStr(R.string.can_not_send_empty) }

        // without a name and an email the sheet points to the settings
        Thread.sleep(850) // a second tap within 800 ms counts as the same one
        send("第 6 卷出了吗")
        val tip = sheet()!!.requireView().findViewById<View>(R.id.reply_tip)
        // Without a name and an email nothing is posted. The tip becomes visible instead, and its
        // click opens the profile screen.
        Host.waitUntil { tip.visibility == View.VISIBLE }
        tip.performClick()
        assertEquals(ProfileActivity::class.java.name, Host.started().component!!.className)

        runBlocking {
            val setting = RoomClient.dataBase.settingDao.getSettingInfo()!!
            // One update sets the name, email, tail and blog subscription, so the next send has
            // everything it needs.
            RoomClient.dataBase.settingDao.updateSetting(
                setting.copy(name = "测试者", email = "tester@example.com", useTail = "true", tail = "——来自测试的尾巴", subscribeBlog = "true")
            )
        }
        Thread.sleep(850)
        send("第 6 卷出了吗")
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == getStr(R.string.comment_suc) }
        Host.waitUntil { sheet()?.isVisible != true }
        // The log line shows parent 0 for a top-level comment, and only the blog subscription is
        // requested, matching the setting.
        assertTrue(blog.log.any { it.contains("on 5020 (parent 0) by '测试者'") && it.contains("subscribe_comments=false subscribe_blog=true") })
        // the comment came with the tail and the version line
        val posted = runBlocking { ArticleRepo.getArticleDetail(url) }.commentPage.list.first { it.authorName == "测试者" }
        assertTrue(posted.content.contains("第 6 卷出了吗"))
        assertTrue(posted.content.contains("——来自测试的尾巴"))
        assertTrue(posted.content.contains(String.format(getStr(R.string.app_version_suffix_format), "3.1")))
        assertTrue(!posted.verify)

        // a reply to a comment carries its id as the parent
        comments.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.comment_reply).performClick()
        send("同问 +1")
        Host.waitUntil { blog.log.any { it.contains("on 5020 (parent 9005)") } }

        // the blog refuses the same comment twice: a failure toast
        Thread.sleep(850)
        detail.findViewById<View>(R.id.detail_reply).performClick()
        send("第 6 卷出了吗")
        // The same text as the accepted post is sent again. Only the start of the toast is
        // compared, so the rest of the message may vary.
        Host.waitUntil { ShadowToast.getTextOfLatestToast().toString().startsWith("评论失败") }
    }
}
