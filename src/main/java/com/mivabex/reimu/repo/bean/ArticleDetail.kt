/*
 * Holds one article's fields and a page of its comments in mutable data classes; every property
 * has a default, so an empty instance can be built first and filled in field by field.
 */
package com.mivabex.reimu.repo.bean

import android.net.Uri

data class ArticleDetail(
    var id: String = "",
    var isOfficial: Boolean = false,
    var title: String = "",
    var postTime: String = "",
    var authorAvatarUrl: String = "",
    var authorName: String = "",
    var authorId: String = "",
    var authorBio: String = "",
    var content: String = "",
    var havePreContent: Boolean = true,
    var imageList: List<Uri> = listOf(),
    var tagList: List<ArticleTag> = listOf(),
    var categoryList: List<ArticleTag> = listOf(),
    var commentCount: String = "",
    var commentPage: CommentPage = CommentPage(),
    var canComment: Boolean = true,
) {
    /**
     * The list is a MutableList, so comments can be appended in place; preUrl defaults to an empty
     * string.
     */
    data class CommentPage(
        var preUrl: String = "",
        var list: MutableList<ReimuComment> = mutableListOf()
    ) {
        /**
         * A new comment starts with verify true and depth 0 unless set.
         */
        data class ReimuComment(
            var id: Int = 0,
            var verify: Boolean = true,
            var depth: Int = 0,
            var avatar: String = "",
            var authorName: String = "",
            var time: String = "",
            var content: String = ""
        )
    }
}
