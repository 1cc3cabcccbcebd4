/*
 * Shows an article list screen reached through ARouter. onCreate injects the route's title,
 * keyword and pageType, titles the toolbar, and adds an ArticleFragment built from keyword and
 * page type. Tapping the toolbar title scrolls the fragment to the top. A coroutine reads the
 * stored settings and shows a paging button only when paging is enabled.
 */
package com.mivabex.reimu.ui.article

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.akashic.theme.widgets.TintFloatingActionButton
import com.mivabex.reimu.R
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.ext.toBool
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.common.fragment.ArticleFragment
import com.mivabex.reimu.utils.FlurryUtil
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.launcher.ARouter
import kotlinx.coroutines.launch

@Route(path = Constants.RouterPath.ARTICLE)
class ArticleActivity : BaseActivity(R.layout.article_activity) {

    @Autowired
    @JvmField
    var title: String? = null

    @Autowired
    @JvmField
    var keyword = ""

    @Autowired
    @JvmField
    var pageType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must run before the fields are read below, otherwise they keep their defaults.
        ARouter.getInstance().inject(this)
        findViewById<TextView>(R.id.toolbar_title).text = title ?: keyword
        // pageType is an ordinal into PageType, so an out-of-range value throws; the default 0
        // picks the first entry.
        val type = ArticleRepo.PageType.values()[pageType]
        if (type == ArticleRepo.PageType.TAG) FlurryUtil.visitTag(title)
        val articleFragment = ArticleFragment.newInstance(keyword, type)
        supportFragmentManager.beginTransaction()
                .add(R.id.article_activity_container, articleFragment).commit()
        findViewById<TextView>(R.id.toolbar_title).singleClick(800) {
            articleFragment.scroll2Top()
        }
        lifecycleScope.launch {
            // The settings query runs in lifecycleScope, so the paging button is wired only after
            // it returns.
            val setting = RoomClient.dataBase.settingDao.getSettingInfo()
            if (setting?.usePaging.toBool()) {
                findViewById<TintFloatingActionButton>(R.id.article_fab).visible()
                findViewById<TintFloatingActionButton>(R.id.article_fab).singleClick(800) {
                    articleFragment.showPagingDialog()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button closes the screen, and the call still falls through to super.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
