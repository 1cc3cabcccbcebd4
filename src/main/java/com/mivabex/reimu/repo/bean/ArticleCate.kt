package com.mivabex.reimu.repo.bean

import com.google.gson.annotations.SerializedName

/**
 * Description: 文章分类
 */
data class ArticleCate(
    @SerializedName("name")
    val name: String,
    @SerializedName("slug")
    val slug: String
)
