package com.mivabex.reimu.repo.bean

import android.os.Bundle

/**
 * 文章列表页面的数据模型。
 */
data class ReimuPage(

        /**
         * 文章列表。
         */
        var articleList: List<Article> = ArrayList(),

        /**
         * 总页数。
         */
        var totalPage: Int = 1,

        /**
         * 当前页码。
         */
        var currentPage: Int = 1,

        /**
         * 侧边栏所需数据。
         */
        var slideBarData: SlideBarData? = null,

        /**
         * 额外数据。
         */
        var extra: Bundle? = null

)
