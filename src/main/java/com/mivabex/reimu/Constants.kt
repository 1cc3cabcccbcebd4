/*
 * App-wide constants: remote endpoints, keys, user-facing tip strings, view action codes, database
 * names and limits, router paths, a default category list as JSON text, and regexes for emails,
 * image names and pan links. Every member is a const or val with no setter, so other classes can
 * only read them.
 */
package com.mivabex.reimu

import com.mivabex.reimu.repo.bean.ArticleCate

/**
 * 配置、变量
 */
object Constants {
    const val CONFIG_FILE_URL = "https://config.example/app/ConfigV3.json"


    const val BASE_URL = "https://blog.example/"

    const val DEFAULT_PASSWORD = "YOUR_PASSWORD"
    const val DEFAULT_USER_NAME = "guest"

    const val AVATAR_URL_PREFIX = "https://secure.gravatar.com/avatar/"
    /**
     * Added after the avatar prefix and an identifier; s=360 asks for a 360-pixel image, and d and
     * r set the fallback image and rating.
     */
    const val BIG_AVATAR_URL_SUFFIX = "?s=360&d=mm&r=g"

    const val TIP_ERROR = "获取数据失败，请下拉刷新或者到设置中开关代理选项"
    const val TIP_ERROR_UN_KNOW = "获取数据失败，貌似出了点问题"
    const val TIP_EMPTY = "8酱什么都没找到哦"
    const val TIP_REFRESH = "8酱努力翻找中"

    /**
     * Six distinct integer codes; keep them unique so a receiver can tell the commands apart.
     */
    object ActionCmd {
        const val START_REFRESH = 0x01
        const val FINISH_REFRESH = 0x02
        const val SHOW_ERROR = 0x03
        const val SHOW_CONTENT = 0x04
        const val SHOW_EMPTY = 0x05
        const val SHOW_PRE = 0x06
    }

    object DateBase {
        const val TABLE_NAME_SEARCH = "search_history"
        const val TABLE_NAME_MARK = "mark_info"
        const val TABLE_NAME_SETTING = "setting_info"
        const val TABLE_NAME_AVATAR = "avatar_info"

        const val DATABASE_VERSION = 4

        /**
         * Upper bound on stored search history entries.
         */
        const val SEARCH_HISTORY_MAX_COUNT = 20

        const val MARK_PAGE_SIZE = 20
    }

    object Regex {
        //邮箱正则表达式
        val Email_Pattern: kotlin.text.Regex = kotlin.text.Regex("^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$")
    }

    object RouterPath {
        const val DETAIL: String = "/detail/"
        const val BROWSER: String = "/browser/"
        const val SEARCH: String = "/search/"
        const val AUTHOR: String = "/author/"
        const val HOME: String = "/home/"
        const val PROFILE: String = "/profile/"
        const val ABOUT: String = "/about/"
        const val MARK: String = "/mark/"
        const val BAIDU_PAN: String = "/baidupan/"
        const val CATEGORY_SORT: String = "/category_sort/"
        const val ARTICLE: String = "/article/"
    }

    const val FLURRY_KEY = "YOUR_FLURRY_KEY"

    /**
     * JSON array of 14 name/slug objects; its first entry has the same name and slug as
     * CATEGORY_HOME.
     */
    const val DEFAULT_CATE =
        "[{\"name\":\"首页\",\"slug\":\"home\"},{\"name\":\"安卓\",\"slug\":\"android\"},{\"name\":\"游戏\",\"slug\":\"game\"},{\"name\":\"动画\",\"slug\":\"anime\"},{\"name\":\"漫画\",\"slug\":\"comic\"},{\"name\":\"3D\",\"slug\":\"3d\"},{\"name\":\"合集\",\"slug\":\"collection\"},{\"name\":\"音声\",\"slug\":\"music\"},{\"name\":\"图包\",\"slug\":\"picture\"},{\"name\":\"壁纸\",\"slug\":\"wallpaper\"},{\"name\":\"三次\",\"slug\":\"reality\"},{\"name\":\"独立\",\"slug\":\"indie\"},{\"name\":\"表番推荐\",\"slug\":\"recommend\"},{\"name\":\"御所限定\",\"slug\":\"reimuproject\"}]"

    const val COPY_BOARD_SCHEME = "cb://"

    val CATEGORY_HOME =
        ArticleCate(
            "首页",
            "home"
        )

    /**
     * The extension must be all lower or all upper case at the end, so "x.png" matches and "x.Png"
     * does not.
     */
    val ImageFilePattern = kotlin.text.Regex(".+(.JPEG|.jpeg|.JPG|.jpg|.png|.PNG|.gif|.GIF)$")

    val PanRegex_v1 = kotlin.text.Regex("(bdpan://[a-zA-Z\\d]+==)+?")

    /**
     * Four '#'-separated groups: two 32-hex-digit fields, a number of 1 to 20 digits, then the
     * rest of the text, newlines included.
     */
    val PanRegex_v2 = kotlin.text.Regex("([\\dA-Fa-f]{32})#([\\dA-Fa-f]{32})#([\\d]{1,20})#([\\s\\S]+)")

}
