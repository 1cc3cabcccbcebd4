/*
 * Watches a layout until its bottom edge grows by more than 50 pixels, then detaches from the
 * activity's web view and posts UpdateDetailRunnable to run 300 ms later.
 */
package com.mivabex.reimu.ui.detail

import android.view.View
import com.mivabex.reimu.repo.bean.ArticleDetail

class UpdateDetailListener(
    internal val activity: DetailActivity,
    internal val articleDetail: ArticleDetail
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // A bottom moving from 1000 to 1080 triggers; 1000 to 1040 does not.
        if (bottom - oldBottom > 50) {
            activity.webView?.removeOnLayoutChangeListener(this)
            // 延迟一段时间再更新 UI
            // 更新控件
            v?.postDelayed(UpdateDetailRunnable(this), 300)
        }
    }
}
