/*
 * Base fragment that passes its layout id to Fragment and gives empty action, refresh and
 * load-more hooks for subclasses to override as needed.
 */
package com.mivabex.reimu.base.view

import androidx.fragment.app.Fragment
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

abstract class BaseFragment(layoutId: Int) : Fragment(layoutId),
        OnRefreshLoadMoreListener {

    open fun onActionComing(viewAction: ViewAction) {

    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
    }


}
