/*
 * Parses list pages through ArticleRepo.getReimuPage, which takes a name, a PageType and a page
 * number counted from 1. The cases cover a category's first and last pages, a category of a single
 * page, two author pages and a search. The test checks paging, article fields, the side bar and
 * the author extras.
 */
package com.mivabex.reimu.utils

import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.ArticleRepo.PageType
import com.mivabex.reimu.repo.bean.ArticleTag
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListPageParseTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun listPagesOfTheBlog() = runBlocking {
        AppConfig.reimuIp = "127.0.0.1"

        // The first page reports both its own number and the total page count.
        val front = ArticleRepo.getReimuPage("home", PageType.CATEGORY, 1)
        assertEquals(1, front.currentPage)
        assertEquals(3, front.totalPage)
        // sticky articles come first with their label
        assertEquals(listOf("置顶", "置顶", ""), front.articleList.take(3).map { it.label })
        val first = front.articleList[0]
        // On list pages, an article's id is its full URL, unlike the number that DetailParseTest
        // reads on the article page.
        assertEquals("https://blog.reimu.net/archives/5012", first.id)
        assertEquals("reimu", first.authorId)
        assertEquals("1", first.commentCount)
        assertEquals(listOf(ArticleTag("BD", "bd")), first.tagList)
        assertEquals(listOf(ArticleTag("新番", "newanime"), ArticleTag("表番推荐", "recommend")), first.categoryList)
        assertTrue(first.coverUrl.isNotEmpty())
        // an image under 50px is an icon, not a cover
        assertEquals("", front.articleList.first { it.id.endsWith("/5018") }.coverUrl)
        assertTrue(front.slideBarData!!.notice!!.contains("欢迎来到御所"))
        assertEquals("新人必读", front.slideBarData!!.doorList!![0].title)

        // On the last page, currentPage equals totalPage.
        val last = ArticleRepo.getReimuPage("home", PageType.CATEGORY, 3)
        assertEquals(3, last.currentPage)
        assertEquals(3, last.totalPage)
        assertEquals(5, last.articleList.size)

        // a list of one page has no page links
        val single = ArticleRepo.getReimuPage("wallpaper", PageType.CATEGORY, 1)
        // Without page links, the total falls back to 1.
        assertEquals(1, single.totalPage)
        assertEquals(2, single.articleList.size)

        // an author's page tells who wrote them; an empty bio gets a tip
        val author = ArticleRepo.getReimuPage("reimu", PageType.AUTHOR, 1)
        // The author fields come in the page's extra, read by key with getString.
        assertEquals("reimu", author.extra!!.getString("authorId"))
        assertEquals("博丽灵梦", author.extra!!.getString("authorName"))
        assertTrue(author.extra!!.getString("authorBio")!!.startsWith("御所的巫女"))
        val silent = ArticleRepo.getReimuPage("sakuya", PageType.AUTHOR, 1)
        // When the bio is empty, it is replaced with the bio_empty_tip string.
        assertEquals(getStr(R.string.bio_empty_tip), silent.extra!!.getString("authorBio"))

        // A search without matches gives an empty list rather than an error.
        assertTrue(ArticleRepo.getReimuPage("没有这样的文章", PageType.SEARCH, 1).articleList.isEmpty())
    }
}
