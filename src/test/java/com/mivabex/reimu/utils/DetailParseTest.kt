/*
 * Parses three article pages and their comment pages through ArticleRepo and checks the fields of
 * the result. Comments are walked backwards: the article brings its last comment page, and preUrl
 * leads to the earlier one until preUrl is empty.
 */
package com.mivabex.reimu.utils

import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.bean.ArticleTag
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailParseTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun articlePagesOfTheBlog() = runBlocking {
        // The IP must be set before the first repo call.
        AppConfig.reimuIp = "127.0.0.1"

        val article = ArticleRepo.getArticleDetail("https://blog.reimu.net/archives/5025")
        // The id is the last path segment of the URL.
        assertEquals("5025", article.id)
        assertFalse(article.isOfficial)
        assertEquals("reimu", article.authorId)
        assertEquals("博丽灵梦", article.authorName)
        assertEquals(listOf(ArticleTag("游戏", "game")), article.categoryList)
        assertFalse(article.havePreContent)
        // images show the placeholder and keep the full-size link of their anchor
        assertEquals("https://blog.reimu.net/wp-content/uploads/2021/07/5025-cover.png", article.imageList[0].toString())
        assertTrue(article.content.contains("realsrc=\"https://blog.reimu.net/wp-content/uploads/2021/07/5025-cover.png\""))
        // an extraction code becomes a copy link
        assertTrue(article.content.contains("cb://ys25"))

        // the last comment page comes first: nested replies keep their depth, a held one is marked
        assertEquals("12", article.commentCount)
        val last = article.commentPage
        assertEquals(listOf(9015, 9016, 9017, 9018, 9019), last.list.map { it.id })
        // Top-level comments have depth 1, and each nested reply is one deeper.
        assertEquals(listOf(1, 2, 1, 2, 3), last.list.map { it.depth })
        // verify is false only for the held comment, the last one on this page.
        assertEquals(listOf(true, true, true, true, false), last.list.map { it.verify })
        assertEquals("https://blog.reimu.net/archives/5025/comment-page-1#comments", last.preUrl)
        // preUrl is passed to getArticleComment as it stands, fragment included.
        val first = ArticleRepo.getArticleComment(last.preUrl)
        assertEquals(8, first.list.size)
        assertEquals(3, first.list.first { it.id == 9009 }.depth)
        // An empty preUrl on the first page is what ends the backward walk.
        assertEquals("", first.preUrl)

        // an official article has no author, this one takes no comments either
        val official = ArticleRepo.getArticleDetail("https://blog.reimu.net/archives/5001")
        assertTrue(official.isOfficial)
        assertEquals("", official.authorName)
        // An official article gets an empty author name rather than null.
        assertFalse(official.canComment)

        val hidden = ArticleRepo.getArticleDetail("https://blog.reimu.net/archives/5015")
        assertTrue(hidden.havePreContent)
        // In the hidden article, a tip block is inserted right after the closing pre tag.
        assertTrue(hidden.content.contains("</pre><div id='tip'"))
    }
}
