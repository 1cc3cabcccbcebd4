/*
 * Shows one article: the HTML body in a WebView, the author card, tags and categories, and a paged
 * comment list, with bookmark and reply buttons. onCreate wires the views and observers, then asks
 * DetailViewModel for the article at the intent's url. showDetail draws each article the model
 * emits, and addComments appends each CommentPage. ViewActions from the model switch the state
 * layout, unlock the hidden blocks, close the reply dialog and set the bookmark label. The model's
 * unlocked flag is the state that makes every later page load run unlock() again.
 */
package com.mivabex.reimu.ui.detail

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.lujun.androidtagview.TagContainerLayout
import com.alibaba.android.arouter.facade.annotation.Route
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.material.textview.MaterialTextView
import com.mivabex.reimu.Constants
import com.mivabex.reimu.R
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.base.view.ViewAction
import com.mivabex.reimu.base.view.attach
import com.mivabex.reimu.ext.OnTagClickListener
import com.mivabex.reimu.ext.generateAvatarBitmap
import com.mivabex.reimu.ext.gone
import com.mivabex.reimu.ext.setOnItemClickListener
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.repo.bean.ArticleDetail
import com.mivabex.reimu.ui.detail.fragment.ReplyFragment
import com.mivabex.reimu.ui.detail.viewholder.CommentViewHolder
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.glide.GlideApp
import com.mivabex.reimu.widgets.StateLayout
import com.mivabex.reimu.widgets.dialog.BaseDialog
import com.mivabex.reimu.widgets.h5.H5WebView
import com.mivabex.reimu.widgets.theme.TintCircleImageView

/**
 * 文章详情：网页正文、作者、标签、评论、收藏与回复
 */
@Route(path = Constants.RouterPath.DETAIL)
class DetailActivity : BaseActivity(R.layout.detail_activity) {

    /**
     * Scoped to this activity by viewModels(); DetailJs, the listeners and updateTag all read the
     * current article from it.
     */
    internal val model: DetailViewModel by viewModels()
    /**
     * Set in onCreate; every use goes through a null-safe call.
     */
    var webView: H5WebView? = null
    /**
     * One reply fragment serves every reply; init hands it the fragment manager it shows in.
     */
    private val replyFragment = ReplyFragment()
    /**
     * The adapter's backing list; addComments only appends to it and never replaces it.
     */
    private val commentList = mutableListOf<ArticleDetail.CommentPage.ReimuComment>()
    private val commentAdapter = MultiTypeAdapter()
    /**
     * Link to the earlier comment page; an empty value hides the button that loads it.
     */
    private var preUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbar_title).text = intent.getStringExtra(ActionManager.KEY_TITLE)
        webView = findViewById(R.id.detail_webView)
        // The page's images call app.openImage(id) with their index in the image list.
        webView?.addJavascriptInterface(DetailJs(), "app")
        // A page reloaded after the unlock shows its hidden blocks again.
        webView?.setOnPageFinishedListener(object : H5WebView.OnPageFinishedListener {
            override fun end(view: WebView?, url: String?) {
                // Only runs the script once the model has been unlocked, so a locked article stays
                // locked on load.
                if (model.unlocked) view?.evaluateJavascript("javascript:unlock()", null)
            }
        })

        // Registration must come before any items are shown, so the adapter knows the holder for
        // comment items.
        commentAdapter.register(ArticleDetail.CommentPage.ReimuComment::class.java, CommentViewHolder())
        // The adapter keeps this same list, so later addAll calls change what it shows.
        commentAdapter.items = commentList
        findViewById<RecyclerView>(R.id.detail_commentList).apply {
            layoutManager = LinearLayoutManager(this@DetailActivity)
            adapter = commentAdapter
        }

        replyFragment.init(supportFragmentManager)
        replyFragment.setOnReplyClickListener(object : ReplyFragment.OnReplayClickListener {
            override fun onClick(articleId: String, parentId: Int, content: String) {
                // Forwards the article id, parent id and typed text to the model unchanged.
                model.summitComment(articleId, parentId, content)
            }
        })
        // The reply button passes parent id 0 and an empty name; showReplyDialog hands both on to
        // the fragment.
        findViewById<View>(R.id.detail_reply).singleClick { showReplyDialog(0, "") }
        // This always passes true; the label changes only when the model sends
        // ACTION_UPDATE_MARK_STATUS.
        findViewById<View>(R.id.detail_mark).singleClick { model.updateMarkStatus(true) }
        // Asks for the page at preUrl; the button is visible only while addComments has left
        // preUrl non-empty.
        findViewById<View>(R.id.detail_comment_pre).singleClick { model.getCommentList(preUrl) }

        // The action link and observers are set up before getDetail, so whatever the request emits
        // has a receiver.
        model.action.attach(this)
        model.getObserver(ArticleDetail::class.java).observe(this) { showDetail(it) }
        model.getObserver(ArticleDetail.CommentPage::class.java).observe(this) { addComments(it) }
        // A missing url becomes an empty string and is handed to the model as it is.
        model.getDetail(intent.getStringExtra(ActionManager.KEY_ARTICLE_URL).orEmpty())
    }

    private fun showDetail(detail: ArticleDetail) {
        // The bottom bar, tags and comments are shown once the page has laid out its content.
        webView?.addOnLayoutChangeListener(UpdateDetailListener(this, detail))
        // The base url makes relative references in the content resolve against the app's assets
        // folder.
        webView?.loadDataWithBaseURL("file:///android_asset/", detail.content, "text/html", "UTF-8", null)

        findViewById<TextView>(R.id.toolbar_title).text = detail.title
        // Official articles hide the author card, so it cannot be clicked.
        if (detail.isOfficial) {
            findViewById<View>(R.id.detail_author).gone()
        } else {
            findViewById<TextView>(R.id.detail_author_name).text = detail.authorName
            findViewById<TextView>(R.id.detail_author_bio).text = detail.authorBio
            // The letter avatar of the name shows until the url has loaded.
            GlideApp.with(this).load(detail.authorAvatarUrl)
                .placeholder(BitmapDrawable(resources, detail.authorName.generateAvatarBitmap))
                .into(findViewById<TintCircleImageView>(R.id.detail_author_avatar))
            findViewById<View>(R.id.detail_author).singleClick {
                model.visitAuthor(detail.authorId, detail.authorName, detail.authorAvatarUrl)
            }
        }
        if (!detail.canComment) findViewById<View>(R.id.detail_reply).gone()
        model.autoUnlock()
    }

    /**
     * Fills the tag and category rows; a tag opens its list, a category its category list.
     */
    fun updateTag() {
        // Returns without changes if no article has arrived yet.
        val detail = model.getObserver(ArticleDetail::class.java).value ?: return
        findViewById<TagContainerLayout>(R.id.detail_tag).apply {
            // Clearing first keeps repeated calls from duplicating tags; the same holds for the
            // category row.
            removeAllTags()
            detail.tagList.forEach { addTag(it.title) }
            setOnItemClickListener(TagClickListener())
        }
        findViewById<TagContainerLayout>(R.id.detail_category).apply {
            removeAllTags()
            detail.categoryList.forEach { addTag(it.title) }
            setOnItemClickListener(object : OnTagClickListener {
                override fun onTagClick(position: Int, text: String?) {
                    // position indexes categoryList because the tags were added in its order;
                    // text!! throws if the tag view passes null.
                    ActionManager.openCategory(text!!, detail.categoryList[position].value)
                }
            })
        }
    }

    // The first page arrives when the page has loaded, each earlier page when asked for.
    private fun addComments(page: ArticleDetail.CommentPage) {
        // The insert range starts at the old size; for example, with 20 comments shown and a page
        // of 10, positions 20 to 29 are notified.
        val start = commentList.size
        commentList.addAll(page.list)
        commentAdapter.notifyItemRangeInserted(start, page.list.size)
        // Each page overwrites preUrl with its own earlier link.
        preUrl = page.preUrl
        findViewById<MaterialTextView>(R.id.detail_comment_pre).apply {
            if (preUrl.isEmpty()) gone() else visible()
        }
    }

    fun showReplyDialog(id: Int, authorName: String) {
        // Nothing opens before the article, and so its id, has loaded.
        val articleId = model.getObserver(ArticleDetail::class.java).value?.id ?: return
        replyFragment.show(articleId, id, authorName)
    }

    override fun onActionComing(viewAction: ViewAction) {
        when (viewAction.value) {
            Constants.ActionCmd.START_REFRESH -> findViewById<StateLayout>(R.id.detail_stateLayout).showLoadView()
            Constants.ActionCmd.SHOW_ERROR -> findViewById<StateLayout>(R.id.detail_stateLayout).showErrorView()
            // shows the hidden <pre> blocks, see assets/reimu_app.js
            Constants.ActionCmd.SHOW_PRE -> {
                // The flag is set before the script runs, so later page loads repeat the unlock.
                model.unlocked = true
                webView?.evaluateJavascript("javascript:unlock()", null)
            }
            DetailViewModel.ACTION_REPLY_DISMISS -> replyFragment.dismiss()
            DetailViewModel.ACTION_UPDATE_MARK_STATUS -> {
                // A missing extra or key reads as not bookmarked, which shows the plain label.
                val marked = viewAction.extra?.getBoolean("status") ?: false
                findViewById<TextView>(R.id.detail_mark).text = if (marked) "已收藏" else "收藏"
            }
            DetailViewModel.ACTION_SHOW_FILL_USER_INFO -> replyFragment.showTip()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch reaches the model before normal dispatch, and the event is still passed on,
        // so the model never consumes it.
        ev?.run { model.gestureUnlock(this) }
        return super.dispatchTouchEvent(ev)
    }

    inner class DetailJs {
        /**
         * Called from the page's script thread with the index of the tapped image.
         */
        @JavascriptInterface
        fun openImage(id: String) {
            // A non-numeric or out-of-range index, or no article yet, ends the call without a
            // dialog.
            val uri = model.getObserver(ArticleDetail::class.java).value
                ?.imageList?.getOrNull(id.toIntOrNull() ?: return) ?: return
            // Dialogs must be built on the main thread, so the dialog is built there rather than
            // on the calling thread.
            runOnUiThread {
                BaseDialog(this@DetailActivity).apply {
                    setTitle("保存图片")
                    setMessage(uri.toString())
                    setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm)) { dialog, _ ->
                        dialog.dismiss()
                        // The image is saved only on confirm; cancel just closes the dialog.
                        ActionManager.saveImage(uri.toString())
                    }
                    setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    create()
                    show()
                }
            }
        }
    }
}
