/*
 * Fetches article data through the inherited service and turns raw responses into page, detail and
 * comment objects using the ReimuUtil parsers. For listings, the PageType chosen by the caller
 * decides which endpoint getReimuPage calls before the result is parsed.
 */
package com.mivabex.reimu.repo

import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.repo.BaseRepo
import com.mivabex.reimu.repo.bean.ArticleCate
import com.mivabex.reimu.repo.bean.ArticleDetail
import com.mivabex.reimu.repo.bean.ReimuPage
import com.mivabex.reimu.utils.ReimuUtil

import org.jsoup.Jsoup

object ArticleRepo : BaseRepo() {

	suspend fun getArticleCategoryList():List<ArticleCate>{
		return service.getCategoryList()
	}

	suspend fun getReimuPage(keyword:String, pageType: PageType, index:Int):ReimuPage{
		return ReimuUtil.parseListPage(when(pageType){
			PageType.CATEGORY -> {
				// The home category slug uses the plain article listing instead of a
				// category-specific one.
				if(keyword == Constants.CATEGORY_HOME.slug){
					service.getArticle(index)
				}else{
					service.getCategoryArticleList(keyword, index)
				}
			}
			PageType.TAG -> service.getTagArticleList(keyword,index)
			PageType.AUTHOR -> service.getAuthorArticleList(keyword,index)
			PageType.SEARCH -> service.search(keyword, index)
		}, pageType)

	}

	suspend fun getArticleDetail(articleUrl:String):ArticleDetail{
		return ReimuUtil.parseDetail(service.getDataWithFullUrl(articleUrl))
	}

	suspend fun getArticleComment(url:String): ArticleDetail.CommentPage {
		// This response is parsed with Jsoup before it reaches the comment parser, whereas
		// getArticleDetail passes the raw response straight to its parser.
		return ReimuUtil.parseCommentList(Jsoup.parse( service.getDataWithFullUrl(url)))
	}

	suspend fun summitArticleComment(map:Map<String,String>): String {
		return service.summitComment(map)
	}

	enum class PageType{
		TAG, CATEGORY, AUTHOR, SEARCH
	}
}
