/*
 * Shows an author's page, with the name, bio and avatar in the header and an ArticleFragment
 * listing the author's articles below. onCreate fills the header from the intent extras, and
 * updateAuthorInfo can fill it again later with better data. The avatarShown flag makes the avatar
 * load only once, either from the intent's url or else from AvatarRepo by name.
 */
package com.mivabex.reimu.ui.author

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.R
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.ext.generateAvatarBitmap
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.AvatarRepo
import com.mivabex.reimu.ui.common.fragment.ArticleFragment
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.glide.GlideApp
import com.mivabex.reimu.widgets.theme.TintCircleImageView

/**
 * 作者主页：头像、名字、简介和他的文章
 */
@Route(path = Constants.RouterPath.AUTHOR)
class AuthorActivity : BaseActivity(R.layout.author_activity) {

    /**
     * Set by showAvatar; once it is set, updateAuthorInfo no longer asks the repository for an
     * avatar.
     */
    private var avatarShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id becomes an empty string and is still passed to the fragment.
        val authorId = intent.getStringExtra(ActionManager.KEY_AUTHOR_ID).orEmpty()
        val avatar = intent.getStringExtra(ActionManager.KEY_AUTHOR_AVATAR)
        val name = intent.getStringExtra(ActionManager.KEY_AUTHOR_NAME)
        // With a url in the intent, the avatar shows at once and the repository lookup is skipped.
        if (!avatar.isNullOrEmpty()) showAvatar(avatar, name.orEmpty())
        // The bio is null here, so only the name can be filled.
        updateAuthorInfo(authorId, name, null)
        // After recreation the fragment manager restores the existing fragment, and adding it
        // again would stack a second list.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.author_container, ArticleFragment.newInstance(authorId, ArticleRepo.PageType.AUTHOR))
                .commit()
        }
    }

    /**
     * Called with what the author's first page tells; a link to the author carries only the id.
     */
    fun updateAuthorInfo(authorId: String?, authorName: String?, authorBio: String?) {
        if (!authorName.isNullOrEmpty()) {
            findViewById<TextView>(R.id.toolbar_title).text = authorName
            findViewById<TextView>(R.id.author_name).text = authorName
            // The observer is tied to this activity, so it stops when the activity is destroyed.
            if (!avatarShown) AvatarRepo.getAvatarAsync(authorName).observe(this) { showAvatar(it, authorName) }
        }
        if (!authorBio.isNullOrEmpty()) findViewById<TextView>(R.id.author_bio).text = authorBio
    }

    private fun showAvatar(url: String, name: String) {
        avatarShown = true
        // The letter bitmap made from the name shows until the url has loaded.
        GlideApp.with(this).load(url)
            .placeholder(BitmapDrawable(resources, name.generateAvatarBitmap))
            .into(findViewById<TintCircleImageView>(R.id.author_avatar))
    }
}
