/*
 * Merges the locally stored article category order with the server's category list, keeping a
 * fixed home category first, and saves the result back to AppConfig as JSON. syncCategory reads
 * the stored list and runs the merge inside startWork's work block, then writes the list back in
 * onFinally. getCategory reads that stored list back.
 */
package com.mivabex.reimu.ui.home

import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.view.BaseViewModel
import com.mivabex.reimu.ext.to
import com.mivabex.reimu.ext.toJsonStr
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.bean.ArticleCate
import com.mivabex.reimu.utils.AppConfig
import com.google.gson.reflect.TypeToken

class HomeViewModel : BaseViewModel() {

    fun syncCategory() {
        val type = object : TypeToken<MutableList<ArticleCate>>() {}.type
        val localList = AppConfig.categories.to<MutableList<ArticleCate>>(type)

        // Home is taken out before the merge and put back at index 0 in onFinally. For example,
        // local [Home, A, B] and remote [B, C] end as [Home, B, C]; matching relies on ArticleCate
        // equality.
        localList.remove(Constants.CATEGORY_HOME)

        startWork {
            work {
                val remoteList = ArticleRepo.getArticleCategoryList()
                // Categories no longer on the server are dropped and new remote ones are appended,
                // keeping the user's local order.
                localList.retainAll(remoteList)
                remoteList.forEach {
                    if (!localList.contains(it)) {
                        localList.add(it)
                    }
                }
            }

            onStart { true }

            onFinally {
                if (!localList.contains(Constants.CATEGORY_HOME)) {
                    localList.add(0, Constants.CATEGORY_HOME)
                }
                AppConfig.categories = localList.toJsonStr()
                false
            }
        }

    }

    fun getCategory(): List<ArticleCate> {
        val type = object : TypeToken<List<ArticleCate>>() {}.type
        return AppConfig.categories.to<List<ArticleCate>>(type)
    }
}
