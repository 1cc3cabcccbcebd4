/*
 * Runs the search screen, where a keyword field switches the container between a history fragment
 * and an article list fragment. Pressing the keyboard's search key, or receiving a search action
 * from the view model, calls search, which saves the keyword, hides history and shows or creates
 * the list. Clearing the field hides the list and shows history again. A coroutine reads the
 * stored settings once, and may close the screen or enable a floating button that opens the list's
 * paging dialog.
 */
package com.mivabex.reimu.ui.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.akashic.theme.widgets.TintFloatingActionButton
import com.mivabex.reimu.R
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.base.view.ViewAction
import com.mivabex.reimu.base.view.attach
import com.mivabex.reimu.ext.invisible
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.ext.toBool
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.common.fragment.ArticleFragment
import com.mivabex.reimu.utils.KeyBoardUtil
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.launch

@Route(path = Constants.RouterPath.SEARCH)
class SearchActivity : BaseActivity(R.layout.search_activity) {
    private val model by viewModels<SearchViewModel>()

    private var historyFragment: SearchHistoryFragment? = null
    /**
     * Stays null until the first successful search assigns it, either from a fragment restored
     * under listTag or a new instance.
     */
    @JvmField
    var listFragment: ArticleFragment? = null

    /**
     * Stays false until the settings coroutine sets it, so the floating button is kept hidden
     * before then.
     */
    @JvmField
    var usePagingFab = false
    private val historyTag = "resultHistory"
    private val listTag = "resultList"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<AppCompatEditText>(R.id.search_activity_keyword).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val key = findViewById<AppCompatEditText>(R.id.search_activity_keyword).text.toString()
                search(key)
            }
            // Returns true for every editor action, so other actions are also consumed with no
            // effect.
            true
        }

        val cancel = findViewById<MaterialTextView>(R.id.search_activity_cancel)

        cancel.singleClick {
            finish()
        }

        findViewById<AppCompatEditText>(R.id.search_activity_keyword).requestFocus()
        KeyBoardUtil.openKeybord(findViewById<AppCompatEditText>(R.id.search_activity_keyword), this)

        findViewById<AppCompatEditText>(R.id.search_activity_keyword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Only an empty field swaps back to history; typing new text leaves the list
                // visible until a search runs.
                if (s.isNullOrEmpty()) {
                    val transaction = supportFragmentManager.beginTransaction()
                    if (listFragment != null) {
                        transaction.hide(listFragment!!)
                    }
                    if (historyFragment != null) {
                        transaction.show(historyFragment!!)
                    }
                    transaction.commit()
                }
                // For example, with paging enabled and the text "a", the button becomes visible;
                // after the text is cleared it becomes invisible.
                syncFabState(!s.isNullOrEmpty())
            }
        })

        model.clearOldData()

        // After a rotation the restored history fragment is reused rather than added a second time.
        historyFragment = supportFragmentManager.findFragmentByTag(historyTag) as SearchHistoryFragment? ?: SearchHistoryFragment()
        val transaction = supportFragmentManager.beginTransaction()
        // The commit happens only when the fragment is not already in the manager.
        if (!historyFragment!!.isAdded) transaction.add(R.id.search_activity_container, historyFragment!!, historyTag).commit()

        // Routes actions emitted by the view model to onActionComing.
        model.action.attach(this)

        lifecycleScope.launch {
            val settingEntity = RoomClient.dataBase.settingDao.getSettingInfo()

            // Searching is blocked while a password or fingerprint lock is enabled
            if (intent.getBooleanExtra("disableSearch", true)) {
                // When either lock setting is on, a toast is shown and the activity closes before
                // the paging button is set up.
                if ((settingEntity?.usePassword).toBool() || (settingEntity?.useFinger).toBool()) {
                    toast("\u6682\u65f6\u65e0\u6cd5\u641c\u7d22")
                    finish()
                    return@launch
                }
            }

            usePagingFab = (settingEntity?.usePaging).toBool()

            if (usePagingFab) {
                // The click listener is attached only when paging is enabled; otherwise the button
                // keeps no handler.
                findViewById<TintFloatingActionButton>(R.id.search_fab).singleClick {
                    listFragment?.showPagingDialog()
                }
            }
        }

    }

    override fun onActionComing(viewAction: ViewAction) {
        if (viewAction.value == SearchViewModel.ACTION_SEARCH_ARTICLE) {
            // A missing keyword becomes an empty string, which search rejects with a toast.
            val newKey = viewAction.extra?.getString("keyword", "")
            search(newKey)
            // Setting the text fires afterTextChanged, which updates the floating button for the
            // new non-empty text.
            findViewById<AppCompatEditText>(R.id.search_activity_keyword).setText(newKey)
            // Puts the cursor at the end of the inserted keyword.
            findViewById<AppCompatEditText>(R.id.search_activity_keyword).setSelection(newKey!!.length)
        }
    }

    /**
     * Shows the button only when paging is enabled and show is true; every other case makes it
     * invisible.
     */
    private fun syncFabState(show: Boolean) {
        if (usePagingFab && show) {
            findViewById<TintFloatingActionButton>(R.id.search_fab).visible()
        } else {
            findViewById<TintFloatingActionButton>(R.id.search_fab).invisible()
        }
    }

    private fun search(key: String?) {
        // Empty or null keys stop here, before the keyboard closes or anything is saved.
        if (key.isNullOrEmpty()) {
            toast(getString(R.string.keyword_empty_tip))
            return
        }
        KeyBoardUtil.closeKeybord(findViewById<AppCompatEditText>(R.id.search_activity_keyword), this)
        model.saveSearchKeyword(key)
        val transaction = supportFragmentManager.beginTransaction()
        // historyFragment is assigned in onCreate, so it is set before any search can run.
        transaction.hide(historyFragment!!).commit()

        // The list fragment is created only on the first search. If one already sits in the
        // manager under listTag, it is reused, shown and given the key rather than added a second
        // time.
        if (listFragment == null) {
            val temp = supportFragmentManager.findFragmentByTag(listTag)
            if (temp != null) {
                listFragment = temp as ArticleFragment
                supportFragmentManager.beginTransaction().show(listFragment!!).commit()
                // A restored fragment was created for an earlier key, so it is handed the new key
                // explicitly.
                listFragment?.search(key)
            } else {
                // A new fragment takes the key as an argument, so no search call is needed here.
                listFragment = ArticleFragment.newInstance(key, ArticleRepo.PageType.SEARCH)
                supportFragmentManager.beginTransaction().add(R.id.search_activity_container, listFragment!!, listTag).commit()
            }
        } else {
            supportFragmentManager.beginTransaction().show(listFragment!!).commit()
            listFragment?.search(key)
        }
    }

    override fun getTitleBar(): View {
        return findViewById<Toolbar>(R.id.search_toolbar)
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard whenever the screen loses the foreground.
        KeyBoardUtil.closeKeybord(findViewById<AppCompatEditText>(R.id.search_activity_keyword), this)
    }
}
