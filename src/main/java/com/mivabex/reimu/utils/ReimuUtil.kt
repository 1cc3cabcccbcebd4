/*
 * Turns the blog's HTML into app data with Jsoup. parseListPage reads a list page into a
 * ReimuPage: the article cards, the pager, an author bio on author pages, and the sidebar while
 * AppHolder.slideBarInitialized is false. parseDetail rewrites an article page for display: it
 * injects script and CSS from assets, strips some meta and script tags, swaps image sources for a
 * placeholder while collecting the real URLs, reads metadata and comments, then removes page
 * chrome and returns the remaining HTML. parseTag, parseComment and formatCode are shared helpers,
 * and parseDetail also calls the public parseCommentList.
 */
package com.mivabex.reimu.utils

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.isImageFile
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.AvatarRepo
import com.mivabex.reimu.repo.bean.Article
import com.mivabex.reimu.repo.bean.ArticleDetail
import com.mivabex.reimu.repo.bean.ArticleTag
import com.mivabex.reimu.repo.bean.Link
import com.mivabex.reimu.repo.bean.ReimuPage
import com.mivabex.reimu.repo.bean.SlideBarData
import java.nio.charset.Charset
import kotlin.text.Regex
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * Holds no state of its own; each public call parses a fresh Jsoup document from its argument.
 */
object ReimuUtil {

    fun parseListPage(html: String, pageType: ArticleRepo.PageType): ReimuPage {
        val reimuPage = ReimuPage()
        val document = Jsoup.parse(html)

        // Parse Article List
        reimuPage.articleList = parseArticleList(document)
        // An empty article list ends parsing here, so the pager, bio and sidebar fields keep their
        // ReimuPage defaults.
        if (reimuPage.articleList.isEmpty()) {
            return reimuPage
        }

        // Parse Page Navi
        document.select("div.wp-pagenavi").first()?.let { naviDoc ->
            reimuPage.currentPage = naviDoc.select("span.current").text().toInt()
            // If the pager's last child is the current-page span, this is the last page and the
            // total equals the current page; for example, a pager showing 1 2 [3] gives totalPage
            // 3.
            if (naviDoc.childrenSize().let {
                        naviDoc.child(it - 1)
                    }.attr("class") == "current") {
                reimuPage.totalPage = reimuPage.currentPage
            } else {
                val els = naviDoc.select("a[href]")
                if (els.isNotEmpty()) {
                    val lastEl = els.last().attr("href")
                    // Otherwise the total comes from the last link's href: the text from its final
                    // '/' with non-digits stripped, so '.../page/12' gives '/12' and then 12. With
                    // no links, totalPage keeps its default.
                    reimuPage.totalPage = lastEl.substring(lastEl.lastIndexOf("/"))
                        .replace("\\D".toRegex(), "").toInt()
                }
            }
        }

        // Parse Author Bio
        if (pageType == ArticleRepo.PageType.AUTHOR) {
            val bio = document.select("div.taxonomy-description").text()
            reimuPage.extra = Bundle().apply {
                // The first article always exists here, because an empty list returned earlier.
                putString("authorId", reimuPage.articleList[0].authorId)
                putString("authorName", document.select("span.vcard")[0].text())
                putString(
                    "authorBio",
                    bio.ifEmpty {
                        // select().text() returns an empty string when the bio div is empty or
                        // absent, which switches to the localized placeholder.
                        getStr(R.string.bio_empty_tip)
                    })
            }
        }

        // Parse Slide Bar
        if (!AppHolder.slideBarInitialized) {
            // Only the first match is parsed, and els[0] needs a div#secondary to be on the page.
            document.select("div#secondary").let { els ->
                reimuPage.slideBarData = parseSlideBar(els[0])
            }
        }

        return reimuPage
    }

    /**
     * Builds one Article for each article element, but an element without a footer is never added
     * to the list.
     */
    private fun parseArticleList(data: Document): List<Article> {
        data.select("article").let { elements ->
            if (elements.size >= 1) {
                val list = ArrayList<Article>()
                for (element in elements) {
                    val article = Article()
                    // The first anchor with a rel attribute supplies both the id (its href) and
                    // the title (its text).
                    val ele = element.select("a[rel]").first()
                    // Id & Title
                    article.id = ele.attr("href")
                    article.title = ele.text()

                    // Cover
                    element.select("div.entry-content").let {
                        var coverEle = it
                        // Falls back to the summary div when the full-content div is absent.
                        if (coverEle.isEmpty()) {
                            coverEle = element.select("div.entry-summary")
                        }
                        var imgEl = coverEle.select("img")
                        if (imgEl.isNotEmpty()) {
                            imgEl.first().let { firstEl ->
                                article.coverUrl = firstEl.attr("src")
                                val tmpW = firstEl.attr("width")
                                val tmpH = firstEl.attr("height")
                                // A first image whose numeric width and height are both under 50,
                                // such as 16x16, counts as an icon rather than a cover, so
                                // coverUrl is cleared. Missing or non-numeric sizes keep it.
                                if (tmpW.isNotEmpty() && tmpH.isNotEmpty() &&
                                    (TextUtils.isDigitsOnly(tmpW) && TextUtils.isDigitsOnly(tmpH)) &&
                                    tmpW.toInt() < 50 && tmpH.toInt() < 50
                                ) {
                                    article.coverUrl = ""
                                }
                            }
                        }
                        // Remove Btn
                        coverEle.select("a.more-link").remove()
                        // Summary
                        article.summary = coverEle.html().replace("<img[^>]*>".toRegex(), "")
                    }

                    element.select("footer").let {
                        if (it.isNotEmpty()) {
                            // Stick
                            article.label = it.select("span.sticky-post").text()

                            // Post Time
                            article.postTime =
                                it.select("span.posted-on").select("time").first().text()

                            // Author
                            article.authorName =
                                it.select("span.byline").select("a").text()
                            // The author id is the byline href with a fixed site prefix dropped by
                            // length, which leaves the rest of the path.
                            article.authorId =
                                it.select("span.byline").select("a").attr("href")
                                    .drop("https://blog.reimu.net/archives/author/".length)
                            // fromWild depends only on the suffix of authorId. Those authors get
                            // no avatar lookup, so authorAvatarUrl keeps its default.
                            article.fromWild = article.authorId.endsWith("gosho")
                            if (!article.fromWild) {
                                article.authorAvatarUrl =
                                    AvatarRepo.getAvatarAsync(article.authorName)
                            }

                            // Comment Count
                            it.select("span.screen-reader-text").remove()
                            // The screen-reader spans were removed first so their text does not
                            // leak into the count. The title is removed so digits in it are not
                            // counted, and then every non-digit is dropped; for example, '12
                            // comments' gives '12'.
                            article.commentCount =
                                it.select("span.comments-link").text()
                                    .replace(article.title, "")
                                    .replace("\\D".toRegex(), "")
                            // When no digits are left, the count becomes '0', so commentCount is
                            // never empty.
                            if (article.commentCount.isEmpty()) {
                                article.commentCount = "0"
                            }

                            // Tag
                            article.tagList =
                                parseTag(it.select("span.tags-links").select("a"))
                            // Category
                            article.categoryList =
                                parseTag(it.select("span.cat-links").select("a"))

                            list.add(article)
                        }
                    }
                }

                return list
            } else {
                // No article elements gives an empty list, which makes parseListPage return early.
                return ArrayList()
            }
        }
    }

    /**
     * Maps each anchor to an ArticleTag holding its text and the part of the href after the last
     * '/'. For example, '.../tag/music' gives the key 'music', and an href ending in '/' gives an
     * empty key.
     */
    private fun parseTag(elements: Elements): List<ArticleTag> {
        if (elements.isEmpty()) {
            return ArrayList()
        }
        val tags = ArrayList<ArticleTag>()
        for (el in elements) {
            val href = el.attr("href")
            val key = href.substring(href.lastIndexOf("/") + 1)
            tags.add(ArticleTag(el.text(), key))
        }
        return tags
    }

    /**
     * Reads four sidebar widgets by fixed aside ids, so a missing widget yields an empty string or
     * list. The notice and explain texts get a leading space, and each <br> in them becomes a
     * newline.
     */
    private fun parseSlideBar(element: Element): SlideBarData {
        // Notice
        val notice =
            " " + element.select("aside#text-7").select("p").html().replace("<br>", "\n")
        // DoorWay
        val doorWayList = ArrayList<Link>()
        for (a in element.select("aside#pages-3").select("a[href]")) {
            doorWayList.add(Link(a.text(), a.attr("href")))
        }
        // FriendShip
        val friendShipList = ArrayList<Link>()
        for (a in element.select("aside#text-6").select("a[href]")) {
            friendShipList.add(Link(a.text(), a.attr("href")))
        }
        // Explain
        val explain = " " + element.select("aside#text-5").select("p").html()
            .replace("<br>", "\n")
        return SlideBarData(notice, doorWayList, friendShipList, explain)
    }

    /**
     * Order matters here: images are rewritten and metadata read before the chrome is removed, and
     * formatCode runs last on the whole document, so every earlier edit is in the returned HTML.
     */
    fun parseDetail(html: String): ArticleDetail {
        val doc = Jsoup.parse(html)
        val articleDetail = ArticleDetail()

        // inject js functions to webpage
        val js = AppUtil.application.assets.open("reimu_app.js")
            .use { it.readBytes() }.toString(Charset.defaultCharset())
        // prepend parses the asset text as HTML, so head gains whatever markup the asset holds,
        // placed before the existing children.
        doc.head().prepend(js)

        // remove unneeded meta
        doc.select("head").select("meta").let {
            for (meta in it) {
                // Drops every head meta that has a property attribute or a name starting with
                // 'twitter'; other metas stay.
                if (meta.hasAttr("property")
                    || meta.attr("name").startsWith("twitter")
                ) {
                    meta.remove()
                }
            }
        }

        // remove js we don't need
        doc.select("script").let {
            for (script in it) {
                // Scripts are matched by substring of their src, so inline scripts, whose src is
                // empty, are never removed.
                val src = script.attr("src")
                if (src.indexOf("ajax-page-loader.js") != -1) {
                    script.remove()
                }
                if (src.indexOf("float-to-top") != -1) {
                    script.remove()
                }
                if (src.indexOf("pagenavi") != -1) {
                    script.remove()
                }
                if (src.indexOf("driver.js") != -1) {
                    script.remove()
                }
                if (src.indexOf("S9") != -1) {
                    script.remove()
                }
            }
        }

        // inject css to webpage
        doc.select("head").select("link").let {
            for (link in it) {
                // Only the link with id twentyfifteen-style-css is replaced, by an inline style
                // block under the same id holding the asset CSS.
                when (link.id()) {
                    "twentyfifteen-style-css" -> {
                        val css = AppUtil.application.assets.open("style.css")
                            .use { it.readBytes() }.toString(Charset.defaultCharset())
                        link.before("<style id='twentyfifteen-style-css' type='text/css' media='all'>$css</style>")
                        link.remove()
                    }
                }
            }
        }

        // The night CSS is appended after the other head content, so it comes later than the
        // earlier styles.
        if (AppTheme.isNightTheme()) {
            // BG Color
            AppUtil.application.assets.open("night.css").use {
                val css = it.readBytes().toString(Charset.defaultCharset())
                doc.select("head").append(css)
            }
        }

        // gain article id
        articleDetail.id =
            doc.select("article").first().attr("id").replace("\\D".toRegex(), "")
        // gain title
        articleDetail.title = doc.select("header.entry-header").text()

        doc.select("main").let { mainDoc ->

            // check whether there is pre content
            articleDetail.havePreContent = mainDoc.select("pre").isNotEmpty()
            // remove usp form
            doc.select("main").select("form").let { forms ->
                for (form in forms) {
                    // Only the form with id usp_form is removed.
                    if (form.attr("id") == "usp_form") {
                        form.remove()
                    }
                }
            }

            // move real image link from anchor to image
            doc.select("div.entry-content").select("a[href]")
                .let { elements ->
                    for (el in elements) {
                        val childEls = el.children()
                        if (childEls.isNotEmpty()) {
                            val imgEls = childEls.first()
                            // When an anchor's first child is an img and its href names an image
                            // file, the full-size URL moves to realSrc and the href is dropped, so
                            // tapping no longer follows the link.
                            if (imgEls.`is`("img") && el.attr("href").isImageFile()) {
                                imgEls.attr("realSrc", el.attr("href"))
                                el.removeAttr("href")
                            }
                        }
                    }
                }

            // gain image url list
            val imgList = ArrayList<Uri>()
            // The image index, element id and list position line up: image n gets id 'n', and
            // imageList[n] holds its realSrc or src. This lets app.openImage(this.id) map a tap
            // back to the list. The original src is kept in src_link, and a bundled placeholder
            // takes its place.
            doc.select("div.entry-content").select("img[src]")
                .forEachIndexed { index, element ->
                    if (element.hasAttr("realSrc")) {
                        imgList.add(Uri.parse(element.attr("realSrc")))
                    } else {
                        imgList.add(Uri.parse(element.attr("src")))
                    }
                    element.attr("id", index.toString())
                    // image click pass id to app
                    element.attr("onclick", "app.openImage(this.id)")
                    // set image url to src_link
                    element.attr("src_link", element.attr("src"))
                    // use a placeholder pic as src
                    element.attr("src", "file:///android_asset/reimu.webp")
                }
            articleDetail.imageList = imgList

            // check whether is official article
            val authorInfoElement = mainDoc.select("article").select("span.author")
            // A page without an author span counts as official. Author, time, bio, tags and
            // categories are then not read and keep their defaults.
            articleDetail.isOfficial = authorInfoElement.isEmpty()

            if (!articleDetail.isOfficial) {
                // get author avatar
                articleDetail.authorAvatarUrl =
                    doc.select("div.author-avatar").select("img").attr("src")
                doc.select("footer.entry-footer").let { footer ->
                    // get author name & author id
                    footer.select("span.byline").select("a").let {
                        articleDetail.authorName = it.text()
                        // The author id is the last path segment of the byline link.
                        articleDetail.authorId = Uri.parse(it.attr("href")).lastPathSegment!!
                    }
                    // get article post time
                    articleDetail.postTime = footer.select("time.entry-date").text()
                    // Links inside the bio are removed before its text is read, and an empty bio
                    // uses the same placeholder as the list page.
                    doc.select("p.author-bio").let { bioEls ->
                        bioEls.select("a").remove()
                        bioEls.text().let {
                            articleDetail.authorBio =
                                it.ifEmpty { getStr(R.string.bio_empty_tip) }
                        }
                    }
                    // get article tag & category
                    articleDetail.tagList =
                        parseTag(footer.select("span.tags-links").select("a"))
                    articleDetail.categoryList =
                        parseTag(footer.select("span.cat-links").select("a"))
                }
            }

            // check whether can comment
            mainDoc.select("div#comments").let {
                articleDetail.canComment = it.isNotEmpty()
                if (it.isNotEmpty()) {
                    // get total comment count
                    articleDetail.commentCount = doc.select("h2.comments-title").text().let {
                        // The count is the heading text after the last '有', with non-digits
                        // removed. If '有' is missing, lastIndexOf gives -1 and the whole heading
                        // is used.
                        it.substring(it.lastIndexOf("有") + 1).replace("\\D".toRegex(), "")
                    }
                    // An empty count becomes '0' and comments are not parsed. Otherwise the
                    // comment page is read now, before div#comments is removed below.
                    if (articleDetail.commentCount.isEmpty()) {
                        articleDetail.commentCount = "0"
                    } else {
                        articleDetail.commentPage = parseCommentList(doc)
                    }
                }
            }

            // These removals must follow every read from the header, author info, footer and
            // comments, which would otherwise find nothing.
            doc.select("header.entry-header").remove()
            doc.select("div.author-info").remove()
            doc.select("footer.entry-footer").remove()
            doc.select("div#sidebar").remove()
            doc.select("div#comments").remove()
            doc.select("nav").remove()
            doc.select("footer.site-footer").remove()

            // The post-time line is appended only when a time was read, which never happens for
            // official articles.
            if (articleDetail.postTime.isNotEmpty()) {
                doc.select("div.entry-content").append(
                    "<p style='text-align:right;'><font size='2' color='#c4c4c4'>发布于${articleDetail.postTime}</font></p>"
                )
            }

            var result = formatCode(doc)
            // When the entry content holds a pre block, every closing pre tag in the full HTML
            // gets a tip div after it.
            if (doc.select("div.entry-content").html().contains("</pre>")) {
                result = result.replace(
                    "</pre>",
                    "</pre><div id='tip' style='display:inline;'><p style='text-align:center'><font size='2' color='#c4c4c4'>这里存在强力结界，好孩子看不见</font></p></div>"
                )
            }
            articleDetail.content = result
        }

        return articleDetail
    }

    /**
     * Parse the comment list and the previous comment page url from the document
     */
    fun parseCommentList(doc: Document): ArticleDetail.CommentPage {
        // Each li under the comment list becomes one comment, nested replies included, because
        // select matches descendants at any depth.
        val commentEls = doc.select("div#comments").select("ol.comment-list").select("li")
        // here we have only one pre page
        val result: ArticleDetail.CommentPage = ArticleDetail.CommentPage()
        doc.select("div.nav-previous").select("a").first()?.let {
            val u = it.attr("href")
            // The previous-page link is kept only if it ends with '#comments'; otherwise preUrl
            // keeps its default.
            if (u.endsWith("#comments")) {
                result.preUrl = u
            }
        }
        result.list = commentEls.map { parseComment(it) }.toMutableList()
        return result
    }

    private fun parseComment(el: Element): ArticleDetail.CommentPage.ReimuComment {
        val comment = ArticleDetail.CommentPage.ReimuComment()
        // The id is the digits of the element id, so 'comment-345' gives 345.
        comment.id = el.attr("id").replace("\\D".toRegex(), "").toInt()
        // The depth is read from the class text starting at 'depth-' with non-digits removed, so
        // 'comment even depth-2' gives 2. Any digits after that in the class string join the
        // number.
        comment.depth =
            el.attr("class").let { clz -> clz.drop(clz.indexOf("depth-")) }
                .replace("\\D".toRegex(), "").toInt()
        // verify is true when the comment body shows no awaiting-moderation marker.
        comment.verify =
            el.select("article.comment-body").first().select(".comment-awaiting-moderation")
                .isEmpty()
        comment.avatar = el.select("img").first().attr("src")
        comment.authorName = el.select("b.fn").first().text()
        comment.time = el.select("time").first().text()
        comment.content = el.select("div.comment-content").first().select("p").html()
        return comment
    }

    private fun formatCode(doc: Document): String {
        var articleHtml = doc.html()
        val codeRegex = Regex("提取码[:：]\\s?(\\w+)")
        articleHtml = articleHtml.replace(codeRegex) {
            val code = it.groups[1]
            "${it.value}&nbsp;<a href='cb://${code?.value}' style='color:#55c3dc'>点击复制提取码</a>"
        }
        // Each magnet URI gets a link after it whose href is the same URI. The character class
        // ends the match at a quote, a space or '<'.
        val magnetRegex = Regex("magnet:\\?xt=urn:btih:[\\w&=%+.]+")
        articleHtml = articleHtml.replace(magnetRegex) {
            val magnet = it.groups[0]
            "${it.value}&nbsp;<a href='${magnet?.value}' style='color:#55c3dc'>点击复制磁力链接</a>"
        }
        return articleHtml
    }

}
