/*
 * Shows the search history from the activity-scoped SearchViewModel as tags, switching between a
 * clear button and an empty view. Tapping a tag posts a search action to the model. History is
 * reloaded when the view is created and whenever visibility changes.
 */
package com.mivabex.reimu.ui.search

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.mivabex.reimu.R
import com.mivabex.reimu.base.view.BaseFragment
import com.mivabex.reimu.base.view.ViewAction
import com.mivabex.reimu.ext.OnTagClickListener
import com.mivabex.reimu.ext.gone
import com.mivabex.reimu.ext.setOnItemClickListener
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.ext.visible
import kotlinx.android.synthetic.main.search_history_fragment.*

class SearchHistoryFragment : BaseFragment(R.layout.search_history_fragment) {
    // Scoped to the activity, so the action set here reaches observers of the same SearchViewModel
    // instance.
    val model: SearchViewModel by activityViewModels()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model.historyListData.observe(viewLifecycleOwner) { list ->
            updateSearchHistory(list)
        }
        search_historyList.setOnItemClickListener(object:OnTagClickListener{
            override fun onTagClick(position: Int, text: String?) {
                model.action.value = ViewAction.start(SearchViewModel.ACTION_SEARCH_ARTICLE).with("keyword", text!!)
            }
        })
        search_clear_history.singleClick(800) {
            model.clearAll()
            // Empties the list locally so the clear button hides and the empty view shows at once.
            updateSearchHistory(arrayListOf())
        }
        model.getSearchHistory()
    }

    fun updateSearchHistory(list: List<String>) {
        if (list.isEmpty()) {
            search_clear_history.gone()
            search_history_empty.visible()
        } else {
            search_clear_history.visible()
            search_history_empty.gone()
        }
        // Removing tags first keeps repeated updates from duplicating entries.
        search_historyList.removeAllTags()
        list.forEach { search_historyList.addTag(it) }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Runs on both hide and show, because the hidden flag is ignored.
        model.getSearchHistory()
    }
}
