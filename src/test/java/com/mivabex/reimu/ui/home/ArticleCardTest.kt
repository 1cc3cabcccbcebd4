/*
 * Opens the home screen and checks the first article card on its current page. It checks that the
 * author's avatar is fetched and stored, and which intents the container, avatar, tag chip,
 * category chip and summary link start. It also checks the toast for a wild contributor's avatar,
 * and that an avatar lookup still answers after the rule's after() runs. The bound Article and its
 * view holder both come from the list's MultiTypeAdapter, so each click's extras are compared with
 * what was bound.
 */
package com.mivabex.reimu.ui.home

import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.lujun.androidtagview.TagContainerLayout
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.AvatarRepo
import com.mivabex.reimu.repo.bean.Article
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.article.ArticleActivity
import com.mivabex.reimu.ui.author.AuthorActivity
import com.mivabex.reimu.ui.detail.DetailActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import com.drakeet.multitype.MultiTypeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArticleCardTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun cardOpensArticleAuthorTagsAndLinks() {
        AppConfig.reimuIp = "127.0.0.1"
        go("/home/")
        val home = Host.follow(HomeActivity::class.java)
        // The page checked is the fragment at the view pager's current item.
        val page = home.fragmentList[home.findViewById<ViewPager>(R.id.home_viewpager).currentItem].requireView()
        val list = page.findViewById<RecyclerView>(R.id.articleListView)
        // Waiting for the view holder as well as the count makes sure the card is laid out before
        // its views are read.
        Host.waitUntil { list.adapter!!.itemCount == 10 && list.findViewHolderForAdapterPosition(0) != null }
        val article = (list.adapter as MultiTypeAdapter).items[0] as Article
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("博丽灵梦", article.authorName)

        // the author's avatar comes from the blog's users and is kept in the database
        Host.waitUntil { article.authorAvatarUrl.value != null }
        // authorAvatarUrl fills in later, so the test waits for it. The stored row must hold the
        // same url, and the lookup at the end relies on that row.
        val stored = Host.io { RoomClient.dataBase.avatarDao.getAvatar("博丽灵梦") }
        assertEquals(article.authorAvatarUrl.value, stored!!.url)
        assertNotNull(card.findViewById<ImageView>(R.id.article_item_avatar).drawable)

        card.findViewById<View>(R.id.article_item_container).performClick()
        Host.started().let {
            assertEquals(DetailActivity::class.java.name, it.component!!.className)
            // The article's id is the value passed on as the url extra.
            assertEquals(article.id, it.getStringExtra(ActionManager.KEY_ARTICLE_URL))
        }
        card.findViewById<View>(R.id.article_item_avatar).performClick()
        Host.started().let {
            assertEquals(AuthorActivity::class.java.name, it.component!!.className)
            // The avatar opens the author screen with the author id, not the display name.
            assertEquals("reimu", it.getStringExtra(ActionManager.KEY_AUTHOR_ID))
        }
        card.findViewById<TagContainerLayout>(R.id.article_item_tag).getChildAt(0).performClick()
        Host.started().let {
            assertEquals(ArticleActivity::class.java.name, it.component!!.className)
            assertEquals(article.tagList[0].title, it.getStringExtra(ActionManager.KEY_KEYWORD))
            // Tags pass their title as the keyword. Categories, below, pass their title and their
            // value as separate extras.
            assertEquals(ArticleRepo.PageType.TAG.ordinal, it.getIntExtra(ActionManager.KEY_PAGE_TYPE, -1))
        }
        card.findViewById<TagContainerLayout>(R.id.article_item_category).getChildAt(0).performClick()
        Host.started().let {
            assertEquals(article.categoryList[0].title, it.getStringExtra(ActionManager.KEY_TITLE))
            assertEquals(article.categoryList[0].value, it.getStringExtra(ActionManager.KEY_KEYWORD))
            assertEquals(ArticleRepo.PageType.CATEGORY.ordinal, it.getIntExtra(ActionManager.KEY_PAGE_TYPE, -1))
        }

        // a link in the summary opens its target, here another article of the blog
        val summary = card.findViewById<TextView>(R.id.article_item_summary)
        val text = summary.text as Spanned
        val start = text.getSpanStart(text.getSpans(0, text.length, ClickableSpan::class.java)[0])
        val layout = summary.layout
        val line = layout.getLineForOffset(start)
        // The touch point is two pixels right of the span's first character, on the middle of its
        // line. The text view's padding is added because layout offsets leave it out.
        val x = layout.getPrimaryHorizontal(start) + 2 + summary.totalPaddingLeft
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + summary.totalPaddingTop
        val now = SystemClock.uptimeMillis()
        // Only an ACTION_UP is dispatched, and that alone is expected to start the link's target.
        summary.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals(DetailActivity::class.java.name, Host.started().component!!.className)

        // a wild contributor has no author page
        val wild = (list.adapter as MultiTypeAdapter).items.indexOfFirst { (it as Article).fromWild }
        // indexOfFirst returns -1 when no article is wild, so the home page must contain one for
        // this step. The card may be off screen, so the list scrolls to it, and the test waits
        // with the decor view drawing until its holder exists.
        list.scrollToPosition(wild)
        Host.waitUntil(drawing = home.window.decorView) { list.findViewHolderForAdapterPosition(wild) != null }
        list.findViewHolderForAdapterPosition(wild)!!.itemView.findViewById<View>(R.id.article_item_avatar).performClick()
        assertEquals("该作者是野生投稿姬", ShadowToast.getTextOfLatestToast())

        // with the blog gone, an avatar lookup keeps the stored url and the app runs on
        blog.after()
        val crashes = mutableListOf<Throwable>()
        // Uncaught exceptions on any thread are collected here, so a crash in the lookup's
        // background work shows up in the final assert instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        val again = AvatarRepo.getAvatarAsync("博丽灵梦")
        // The lookup answers with the url stored earlier in the database.
        Host.waitUntil { again.value == stored.url }
        // Two more seconds let any late work finish, so a crash after the value arrives is caught
        // too.
        Host.idle(2_000)
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
