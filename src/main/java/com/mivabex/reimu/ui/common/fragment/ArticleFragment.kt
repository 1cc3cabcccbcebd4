/*
 * Shows a paged list of articles in a RecyclerView and turns the view model's signals into changes
 * to the state layout and the refresh layout. The arguments set by newInstance give the keyword
 * and page type passed to ArticleViewModel.init. Pull-to-refresh, load-more, the paging dialog and
 * search all call into the model. The model answers on two channels: ViewAction commands go to
 * onActionComing, and ReimuPage values go to updateArticleList. An AuthorActivity host also gets
 * author info from each page, and a HomeActivity host gets drawer data.
 */
package com.mivabex.reimu.ui.common.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivabex.reimu.Constants
import com.mivabex.reimu.R
import com.mivabex.reimu.base.view.BaseFragment
import com.mivabex.reimu.base.view.ViewAction
import com.mivabex.reimu.base.view.attach
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.repo.ArticleRepo.PageType
import com.mivabex.reimu.repo.bean.Article
import com.mivabex.reimu.repo.bean.ReimuPage
import com.mivabex.reimu.ui.author.AuthorActivity
import com.mivabex.reimu.ui.common.viewholder.ArticleViewHolder
import com.mivabex.reimu.ui.home.HomeActivity
import com.mivabex.reimu.utils.AppHolder
import com.mivabex.reimu.widgets.StateLayout
import com.mivabex.reimu.widgets.dialog.PagingDialog
import com.mivabex.reimu.widgets.theme.TintSmartRefreshLayout
import com.drakeet.multitype.MultiTypeAdapter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class ArticleFragment : BaseFragment(R.layout.article_fragment), OnRefreshLoadMoreListener {
    private var initialized = false

    /**
     * The adapter holds this same list as its items, so every change here must be followed by a
     * notify call on articleAdapter.
     */
    private val articleList = mutableListOf<Article>()
    private val articleAdapter = MultiTypeAdapter()
    private val model by viewModels<ArticleViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireArguments().run {
            // With no keyword argument, the home category slug is used.
            val keyword = getString(KEYWORD, Constants.CATEGORY_HOME.slug)
            // The page type is stored as an enum ordinal by newInstance, so the ordinal written
            // there and the values() lookup here must use the same enum order.
            val pageType = PageType.values()[getInt(PAGE_TYPE)]
            model.init(keyword, pageType)
        }
        articleAdapter.run {
            register(Article::class.java, ArticleViewHolder(viewLifecycleOwner))
            items = articleList
        }
        requireView().findViewById<RecyclerView>(R.id.articleListView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = articleAdapter
        }
        // This fragment is the listener, so pull-down calls onRefresh and pull-up calls
        // onLoadMore.
        requireView().findViewById<TintSmartRefreshLayout>(R.id.article_refreshLayout)
            .setOnRefreshLoadMoreListener(this)

        model.action.attach(this)
        // Each emitted page is appended, never replacing, so a fresh load relies on START_REFRESH
        // having cleared the list first.
        model.getObserver(ReimuPage::class.java).observe(viewLifecycleOwner) {
            updateArticleList(it)
        }
    }

    /**
     * Rebinds every visible row and returns the keyword the model is using now.
     */
    fun update(): String{
        articleAdapter.notifyDataSetChanged();
        return model.keyword
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        model.refresh()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        model.load()
    }

    fun scroll2Top() {
        requireView().findViewById<RecyclerView>(R.id.articleListView).smoothScrollToPosition(0)
    }

    fun showPagingDialog() {
        val currentViewState =
            requireView().findViewById<StateLayout>(R.id.article_stateLayout).currentState()
        // only allowed while the content view is shown
        if (currentViewState != StateLayout.NORMAL_STATE) {
            toast("当前状态不可用")
            return
        }
        val pagingDialog = PagingDialog(requireContext())
        pagingDialog.setOnConfirmClickListener(object : PagingDialog.OnConfirmClickListener {
            override fun onClick(dialogInterface: DialogInterface, index: Int) {
                model.go2Page(index)
                dialogInterface.dismiss()
            }
        })
        // The dialog is told to record the page only for the home category, matching the condition
        // under which the view model saves pagingRecordIndex.
        val recordPage = (model.getType() == PageType.CATEGORY && model.keyword == Constants.CATEGORY_HOME.slug)
        // The dialog gets the total and current page from the model's last loaded page, and
        // confirming calls go2Page with the chosen index.
        pagingDialog.show(model.getTotalIndex(), model.getCurrentIndex(), recordPage)
    }

    fun search(keyword: String) {
        // Search is valid only for fragments created with PageType.SEARCH.
        if (model.getType() != PageType.SEARCH) {
            throw RuntimeException("u  can invoke this method without type search")
        }
        model.search(keyword)
    }

    override fun onActionComing(viewAction: ViewAction) {
        when (viewAction.value) {
            // work starting
            Constants.ActionCmd.START_REFRESH -> {
                articleList.clear()
                // A full rebind is used because the whole list was just emptied.
                articleAdapter.notifyDataSetChanged()
                requireView().findViewById<StateLayout>(R.id.article_stateLayout).showLoadView()
            }
            // work finished
            Constants.ActionCmd.FINISH_REFRESH -> {
                // Both spinners are stopped, because the model sends this same command whether a
                // refresh or a load-more finished.
                requireView().findViewById<TintSmartRefreshLayout>(R.id.article_refreshLayout)
                    .finishRefresh()
                requireView().findViewById<TintSmartRefreshLayout>(R.id.article_refreshLayout)
                    .finishLoadMore()
            }
            // work failed
            Constants.ActionCmd.SHOW_ERROR -> {
                // A failure while articles are already shown, such as a failed load-more, keeps
                // the list instead of hiding it behind the error view.
                if (articleList.isNotEmpty()) return
                requireView().findViewById<StateLayout>(R.id.article_stateLayout).showErrorView()
            }
            // work succeeded
            Constants.ActionCmd.SHOW_CONTENT -> {
                requireView().findViewById<StateLayout>(R.id.article_stateLayout).showContentView()
            }
            // empty result
            Constants.ActionCmd.SHOW_EMPTY -> {
                // An empty page after earlier pages just means there are no more articles, so the
                // empty view is shown only for an empty list.
                if (articleList.isNotEmpty()) return
                if (model.getType() == PageType.SEARCH) {
                    requireView().findViewById<StateLayout>(R.id.article_stateLayout)
                        .showEmptyView(String.format(getString(R.string.search_result_empty_tip_format), model.keyword))
                } else {
                    requireView().findViewById<StateLayout>(R.id.article_stateLayout)
                        .showEmptyView()
                }
            }
        }
    }

    private fun updateArticleList(page: ReimuPage) {
        requireView().findViewById<StateLayout>(R.id.article_stateLayout).showContentView()
        requireView().findViewById<TintSmartRefreshLayout>(R.id.article_refreshLayout)
            .setEnableLoadMore(page.currentPage < page.totalPage)
        val currentListLength = articleList.size
        articleList.addAll(page.articleList)
        // Only the new rows are announced: for example, 10 existing plus 10 new gives an insert at
        // position 10 with a count of 10.
        articleAdapter.notifyItemRangeInserted(currentListLength, articleList.size - currentListLength)
        // Author fields come from page.extra, and all three are null when extra is null.
        if (requireActivity() is AuthorActivity) {
            (requireActivity() as AuthorActivity).updateAuthorInfo(
                page.extra?.getString("authorId", ""),
                page.extra?.getString("authorName", ""),
                page.extra?.getString("authorBio", getString(R.string.bio_empty_tip))
            )
        }
        // Once AppHolder.slideBarInitialized is true, drawer data is not pushed again.
        if (AppHolder.slideBarInitialized) return
        if (requireActivity() is HomeActivity) {
            (requireActivity() as HomeActivity).updateDrawerData(page.slideBarData)
        }
    }


    override fun onResume() {
        super.onResume()
        // The first load happens here, not in onViewCreated, and is skipped when articles are
        // already in the list.
        if (articleList.isEmpty() && !initialized) {
            model.load()
        }
    }

    companion object {
        private const val KEYWORD = "keyword"
        private const val PAGE_TYPE = "pageType"
        /**
         * Stores the page type as its ordinal, which onViewCreated turns back into a PageType.
         */
        fun newInstance(keyword: String, pageType: PageType): ArticleFragment {
            val args = Bundle()
            args.putString(KEYWORD, keyword)
            args.putInt(PAGE_TYPE, pageType.ordinal)
            val fragment = ArticleFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
