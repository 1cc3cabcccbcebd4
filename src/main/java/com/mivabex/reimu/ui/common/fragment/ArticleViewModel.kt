/*
 * Holds the paging position for one keyword and page type, and runs page loads through
 * BaseViewModel's startWork. refresh and go2Page first send START_REFRESH and then set
 * currentPage, and load always fetches currentPage + 1. The loaded page is published through the
 * ReimuPage observer before a SHOW_EMPTY or SHOW_CONTENT command, and FINISH_REFRESH follows every
 * attempt. init must be called before any other method, because keyword and pageType are lateinit.
 */
package com.mivabex.reimu.ui.common.fragment

import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.view.BaseViewModel
import com.mivabex.reimu.base.view.ViewAction
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.ArticleRepo.PageType
import com.mivabex.reimu.repo.bean.ReimuPage
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.AppHolder

open class ArticleViewModel : BaseViewModel() {
    lateinit var keyword: String
        private set
    private var totalPage = 1
    /**
     * 0 means no page has been loaded yet, because load asks for currentPage + 1.
     */
    private var currentPage = 0
    private lateinit var pageType: PageType

    fun getType() = pageType

    fun getTotalIndex(): Int{
        return totalPage
    }

    fun getCurrentIndex(): Int{
        return currentPage
    }

    fun init(keyword: String, pageType: PageType) {
        this.keyword = keyword
        this.pageType = pageType
    }

    fun search(keyword: String) {
        this.keyword = keyword
        refresh()
    }

    fun go2Page(index: Int) {
        action.value = ViewAction.start(Constants.ActionCmd.START_REFRESH)
        // Setting the page one lower makes load fetch exactly the chosen page: index 5 gives
        // currentPage 4, so page 5 is requested.
        currentPage = index - 1
        load()
    }

    fun refresh() {
        action.value = ViewAction.start(Constants.ActionCmd.START_REFRESH)
        currentPage = 0
        load()
    }

    fun load() {
        startWork {
            work {
                val page = ArticleRepo.getReimuPage(keyword, pageType, currentPage + 1)
                // The position is taken from the response rather than incremented locally.
                currentPage = page.currentPage
                totalPage = page.totalPage
                // The page is published before SHOW_EMPTY or SHOW_CONTENT so the fragment's list is
                // updated when it checks for emptiness.
                getObserver(ReimuPage::class.java).value = page
                if (page.articleList.isEmpty()) {
                    action.value = ViewAction.start(Constants.ActionCmd.SHOW_EMPTY)
                } else {
                    if (AppHolder.recordPaging && pageType == PageType.CATEGORY && keyword == Constants.CATEGORY_HOME.slug) {
                        AppConfig.pagingRecordIndex = currentPage
                    }
                    action.value = ViewAction.start(Constants.ActionCmd.SHOW_CONTENT)
                }
            }
            onError {
                // The error view is requested only while currentPage is 0, for example when the
                // first load or a refresh fails.
                if (currentPage == 0) {
                    action.value = ViewAction.start(Constants.ActionCmd.SHOW_ERROR)
                }
                return@onError false
            }
            onFinally {
                // This is sent after both success and failure, so the fragment always stops its
                // spinners.
                action.value = ViewAction.start(Constants.ActionCmd.FINISH_REFRESH)
                return@onFinally false
            }
        }
    }
}
