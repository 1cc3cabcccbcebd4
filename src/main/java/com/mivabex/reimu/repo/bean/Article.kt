package com.mivabex.reimu.repo.bean

import androidx.lifecycle.MutableLiveData

/**
 * Description: 文章
 */
data class Article(
    var id: String = "",
    var fromWild: Boolean = true,
    var label: String = "", // 标签
    var authorAvatarUrl: MutableLiveData<String> = MutableLiveData(),
    var authorName: String = "", // 作者昵称
    var authorId: String = "", // 作者uid
    var postTime: String = "", // 发帖时间
    var title: String = "", // 标题
    var coverUrl: String = "", // 封面图片Url
    var summary: String = "", // 文章概述
    var tagList: List<ArticleTag> = listOf(),
    var categoryList: List<ArticleTag> = listOf(),
    var commentCount: String = "0" // 评论数
)
