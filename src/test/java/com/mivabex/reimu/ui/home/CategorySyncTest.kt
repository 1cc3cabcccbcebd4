package com.mivabex.reimu.ui.home

import com.google.gson.reflect.TypeToken
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.ext.to
import com.mivabex.reimu.ext.toJsonStr
import com.mivabex.reimu.repo.bean.ArticleCate
import com.mivabex.reimu.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategorySyncTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    /**
     * Gson needs the TypeToken to keep ArticleCate as the list's element type.
     */
    private val type = object : TypeToken<List<ArticleCate>>() {}.type

    @Test
    fun blogCategoriesMergeIntoTheStoredOnes() {
        AppConfig.reimuIp = "127.0.0.1"

        // the blog has more: its new categories are added after the stored ones, in their order
        val stored = AppConfig.categories.to<List<ArticleCate>>(type)
        HomeViewModel().syncCategory()
        Host.waitUntil { AppConfig.categories.to<List<ArticleCate>>(type).size > stored.size }
        val merged = AppConfig.categories.to<List<ArticleCate>>(type)
        // The stored categories come first and stay unchanged.
        assertEquals(stored, merged.take(stored.size))
        // Compared as a set: the order among the added ones is not checked.
        assertEquals(setOf(ArticleCate("新番", "newanime"), ArticleCate("公告", "notice")), merged.drop(stored.size).toSet())

        // more stored than the blog has: those gone from the blog go, the blog's others come after
        // the kept one, the front page stays first
        val gone = (1..16).map { ArticleCate("旧分类$it", "old$it") }
        AppConfig.categories = (listOf(ArticleCate("游戏", "game")) + gone).toJsonStr()
        HomeViewModel().syncCategory()
        Host.waitUntil { AppConfig.categories.to<List<ArticleCate>>(type).none { it in gone } }
        val kept = AppConfig.categories.to<List<ArticleCate>>(type)
        assertEquals(listOf(ArticleCate("首页", "home"), ArticleCate("游戏", "game")), kept.take(2))
        // After the front page and the kept one, every other blog category follows, in any order.
        assertEquals(merged.drop(1).filter { it.slug != "game" }.toSet(), kept.drop(2).toSet())
    }
}
