/*
 * Turns links, tags, authors and selected text into navigation: each entry point packs a Bundle
 * under the KEY_ constants and passes it with a route path to go(), so screens reading these
 * bundles must use the same keys. openUrl sorts a URL by prefix and regex, then copies it to the
 * clipboard, opens an article or author screen, or opens it in the internal or system browser.
 * parseBaiduFileInfo pulls file records from text in two formats and opens a route with them as a
 * parcelable list.
 */
package com.mivabex.reimu.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import com.mivabex.reimu.Constants
import com.mivabex.reimu.ext.debug
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.repo.ArticleRepo.PageType
import com.mivabex.reimu.repo.bean.BaiduFileInfo
import com.mivabex.reimu.service.ImageDownloadService
import java.util.ArrayList

object ActionManager {


    private val detailUrlPattern = Regex("^https://blog.reimu.net/[a-zA-Z\\-]+/?[a-zA-Z]+/?\\d*")
    /**
     * An author URL such as ".../archives/author/abc" fails the detail pattern's full match,
     * because letters follow the second segment, so it reaches this pattern's branch in openUrl.
     */
    private val authorUrlPattern = Regex("^https://blog.reimu.net/archives/author/\\w*\$")

    const val KEY_KEYWORD = "keyword"
    const val KEY_TITLE = "title"
    const val KEY_PAGE_TYPE = "pageType"
    const val KEY_AUTHOR_ID = "authorId"
    const val KEY_AUTHOR_NAME = "authorName"
    const val KEY_AUTHOR_AVATAR = "authorAvatar"
    const val KEY_AUTHOR_BIO = "authorBio"

    const val KEY_ARTICLE_URL = "articleUrl"
    const val KEY_ARTICLE_COVER = "articleCover"

    /** 打开作者详情 */
    fun openAuthorHomepage(id: String, name: String = "", avatar: String? = "") {
        // This id gets a toast and no navigation.
        if (id == "gosho") return toast("该作者是野生投稿姬")

        val bundle = bundleOf(
            KEY_AUTHOR_ID to id,
            KEY_AUTHOR_NAME to name,
            KEY_AUTHOR_AVATAR to avatar
        )
        go("/author/", bundle)
    }

    /** tag直达文章列表 */
    fun openTag(keyword: String) {
        val bundle = bundleOf(
            KEY_KEYWORD to keyword,
            KEY_PAGE_TYPE to PageType.TAG.ordinal
        )
        go("/article/", bundle)
    }

    fun openCategory(title: String, slug: String) {
        val bundle = bundleOf(
            KEY_TITLE to title,
            KEY_KEYWORD to slug,
            KEY_PAGE_TYPE to PageType.CATEGORY.ordinal
        )
        go("/article/", bundle)
    }

    fun openDetail(url: String, title: String = "", cover: String = "", authorName: String = "", authorAvatar: String? = "") {
        val bundle = bundleOf(
            KEY_ARTICLE_URL to url,
            KEY_TITLE to title,
            KEY_ARTICLE_COVER to cover,
            KEY_AUTHOR_NAME to authorName,
            KEY_AUTHOR_AVATAR to authorAvatar
        )
        go("/detail/", bundle)
    }

    /** 打开链接：内部看 or 外部看 */
    fun openUrl(url: String?) = when {
        // This branch comes first, so the later branches see a non-null, non-empty url.
        url.isNullOrEmpty() -> toast("无效链接")
        url.startsWith("magnet:") -> copy2ClipBoard(url)
        url.startsWith("cb://") -> copy2ClipBoard(url)
        detailUrlPattern.matches(url) -> openDetail(url)
        authorUrlPattern.matches(url) -> {
            // For ".../archives/author/abc" the last segment is "abc".
            val authorId = Uri.parse(url).lastPathSegment
            debug(authorId)
            openAuthorHomepage(authorId!!)
        }
        url.startsWith("https://pan.baidu.com") -> {
            // Baidu pan links use AppConfig.panOpenInternal to choose between the internal and
            // system browser.
            if (AppConfig.panOpenInternal) openWithInternalBrowser(url)
            else openWithExternalBrowser(url)
        }
        else -> openWithExternalBrowser(url)
    }

    /** 在内置浏览器中打开 */
    private fun openWithInternalBrowser(url: String) {
        val bundle = bundleOf("url" to url)
        go("/browser/", bundle)
    }

    /** 默认打开，系统浏览器 */
    fun openWithExternalBrowser(url: String) {
        try {
            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(url)
                // Needed because the activity is started from the application context, not from an
                // activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            AppUtil.application.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            toast("打开失败,链接: $url")
        }
    }

    /** 百度秒传提取 */
    fun parseBaiduFileInfo(selectedTxt: String) {
        // The delimiter is the two characters backslash and n, not a newline, so text without that
        // sequence stays one piece.
        val splitList = selectedTxt.split("\\n")

        val resultList = ArrayList<BaiduFileInfo>()
        for (it in splitList) {
            // v1版本
            val linkV1 = Constants.PanRegex_v1.find(it)
            if (linkV1 != null) {
                // The first 8 characters of the match are dropped before Base64 decoding.
                val code = Base64.decode(linkV1.value.drop(8), Base64.DEFAULT).toString(Charsets.UTF_8) // 舍去header
                val infoList =
                    Regex("([\\s\\S]+)\\|([\\d]{1,20})\\|([\\da-f]{32})\\|([\\da-f]{32})").find(code)!!
                val result = infoList.groupValues
                val md5 = result[3].lowercase()
                val md5s = result[4].lowercase()
                val contentLength = result[2]
                val name = result[1]
                resultList.add(BaiduFileInfo(md5, md5s, contentLength, name))
            }

            // v2版本
            val linkV2 = Constants.PanRegex_v2.find(it)
            if (linkV2 != null) {
                val result = linkV2.groupValues
                // The v2 groups come in a different order from v1: md5, md5s, length, name.
                val md5 = result[1].lowercase()
                val md5s = result[2].lowercase()
                val contentLength = result[3]
                val name = result[4]
                resultList.add(BaiduFileInfo(md5, md5s, contentLength, name))
            }
        }

        if (resultList.isEmpty()) return toast("没有提取到秒传链接")

        val bundle = Bundle().apply {
            // The receiving screen reads the list under the key "data".
            putParcelableArrayList("data", resultList)
        }
        go("/baidupan/", bundle)
    }

    private fun copy2ClipBoard(url: String) {
        (AppUtil.application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply {
            val clipData = ClipData.newPlainText("text", url.removePrefix("cb://"))
            setPrimaryClip(clipData)
            toast("已复制到剪切板")
        }
    }
    /**
     * The image URL is passed to the download service as the Intent's data URI.
     */
    fun saveImage(imageUrl: String) =
            ImageDownloadService.startDownload(AppUtil.application, Intent().apply { this.data = imageUrl.toUri() })
    
}
