/*
 * Base screen that sets the theme, a transparent immersive status bar, back and search buttons and
 * the status bar font colour, and gives empty action, refresh and load-more hooks for subclasses.
 * The layout id goes to AppCompatActivity, so views exist after super.onCreate, which the
 * findViewById calls below rely on.
 */
package com.mivabex.reimu.base.view

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import com.mivabex.reimu.Constants
import com.mivabex.reimu.R
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.ext.singleClick
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

abstract class BaseActivity(layoutId: Int) : AppCompatActivity(layoutId),
        OnRefreshLoadMoreListener {

    open fun useStatusBarDarkFont(useDark: Boolean) {
        ImmersionBar.with(this).apply {
            statusBarDarkFont(useDark)
        }.init()
    }

    open fun getStatusBar(): View? {
        return null
    }

    open fun getTitleBar(): View? {
        return findViewById<Toolbar>(R.id.custom_toolbar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate inflates the layout, or views would use
        // the old theme.
        AppTheme.initTheme(this)

        super.onCreate(savedInstanceState)

        ImmersionBar.with(this)
            .transparentStatusBar()
            .apply {
                // A custom status-bar view wins over the title bar; if both are null only
                // transparency is applied.
                when {
                    getStatusBar() != null -> statusBarView(getStatusBar())
                    getTitleBar() != null -> titleBar(getTitleBar())
                }
            }
            .init()

        // The ?. calls skip layouts that have no back or search button.
        findViewById<AppCompatImageView>(R.id.iv_back)?.singleClick(800) {
            finish()
        }

        findViewById<AppCompatImageView>(R.id.iv_search)?.singleClick(800) {
            go(Constants.RouterPath.SEARCH, Bundle().apply {
                putBoolean("disableSearch", false)
            })
        }

        // Dark status-bar text in the day theme, light text at night, so it stays readable.
        useStatusBarDarkFont(!AppTheme.isNightTheme())
    }

    /**
     * No-op by default; subclasses override it to handle a ViewAction.
     */
    open fun onActionComing(viewAction: ViewAction) {

    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
    }

}
