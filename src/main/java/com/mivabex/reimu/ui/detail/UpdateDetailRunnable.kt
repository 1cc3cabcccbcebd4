/*
 * Runs on the main thread after UpdateDetailListener posts it, showing the bottom bar, filling in
 * comment count and tags, handing the comment page to the model's observer, and finally switching
 * the state layout to its content view.
 */
package com.mivabex.reimu.ui.detail

import android.widget.LinearLayout
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.widgets.StateLayout
import com.mivabex.reimu.repo.bean.ArticleDetail
import com.google.android.material.textview.MaterialTextView

/**
 * 更新 UI
 */
internal class UpdateDetailRunnable(private val listener: UpdateDetailListener) : Runnable {
    override fun run() {
        // Both values come from the listener that posted this runnable.
        val activity = listener.activity
        val detail = listener.articleDetail

        // 完全加载后做一些操作，显示底部评论区，开始评论数据的加载
        activity.findViewById<LinearLayout>(R.id.detail_bottomLayout).visible()

        // 显示评论数
        activity.findViewById<MaterialTextView>(R.id.detail_commentCount).text = detail.commentCount

        // 更新 tag
        activity.updateTag()

        // 加载评论区
        activity.model.getObserver(ArticleDetail.CommentPage::class.java).value =
            detail.commentPage

        // 显示内容区域
        activity.findViewById<StateLayout>(R.id.detail_stateLayout).showContentView()
    }
}
