/*
 * Binds one ArticleDetail comment into a RecyclerView row for a MultiType adapter. The avatar is
 * loaded through Glide, with a bitmap generated from the author name as the error image. On
 * success, Palette checks the loaded picture and may swap in that generated bitmap. The bind also
 * fills the name, time and rich-text content, indents the row by comment depth, tints the reply
 * button for the theme, and sends reply taps to the hosting DetailActivity.
 */
package com.mivabex.reimu.ui.detail.viewholder

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getColour
import com.mivabex.reimu.ext.generateAvatarBitmap
import com.mivabex.reimu.ext.gone
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.repo.bean.ArticleDetail
import com.mivabex.reimu.ui.detail.DetailActivity
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.utils.RichTextUtil
import com.mivabex.reimu.utils.UiUtil
import com.mivabex.reimu.utils.glide.GlideApp
import com.mivabex.reimu.widgets.theme.TintCircleImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.drakeet.multitype.ItemViewDelegate
import com.google.android.material.textview.MaterialTextView

class CommentViewHolder : ItemViewDelegate<ArticleDetail.CommentPage.ReimuComment, CommentViewHolder.ViewHolder>() {

    /**
     * Looks up the row's views once per inflation, so each bind reuses them.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val container : LinearLayout = itemView.findViewById(R.id.comment_container)
        val avatar : TintCircleImageView = itemView.findViewById(R.id.comment_avatar)
        val author : MaterialTextView = itemView.findViewById(R.id.comment_authorName)
        val postTime : MaterialTextView = itemView.findViewById(R.id.comment_postTime)
        val verify : MaterialTextView = itemView.findViewById(R.id.comment_verify)
        val content : MaterialTextView = itemView.findViewById(R.id.comment_content)
        val reply : MaterialTextView = itemView.findViewById(R.id.comment_reply)
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup
    ): ViewHolder  = ViewHolder(
        LayoutInflater.from(context).inflate(
            R.layout.comment_item,
            parent,
            false,
        )
    )

    override fun onBindViewHolder(
        holder: ViewHolder,
        item: ArticleDetail.CommentPage.ReimuComment
    ) {
            // Tying the request to itemView lets Glide cancel it when the row is rebound;
            // dontAnimate stops a fade from playing on recycled rows.
            GlideApp.with(holder.itemView)
                .load(item.avatar)
                .dontAnimate()
                .placeholder(R.drawable.who)
                .error(BitmapDrawable(holder.itemView.resources,item.authorName.generateAvatarBitmap))
                .addListener(object : RequestListener<Drawable> {
                    // Returning false lets Glide set the error drawable itself.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean = false

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (resource == null) return false
                        // Palette runs asynchronously, so the holder may already show another
                        // comment when this callback fires.
                        Palette.Builder(resource.toBitmap()).generate {
                            // Fall back to a generated avatar when the light muted swatch is exactly #C0C0C0
                            if (it?.lightMutedSwatch?.rgb == 0xFFC0C0C0.toInt() && holder.author.text.toString() == item.authorName) {
                                holder.avatar.setImageBitmap(item.authorName.generateAvatarBitmap)
                            }
                        }
                        // Returning false lets Glide set the loaded drawable; if the swatch check
                        // passes, the Palette callback replaces it afterwards.
                        return false
                    }
                })
                .into(holder.avatar)


        holder.author.text = item.authorName
        holder.postTime.text=item.time
        if (item.verify) holder.verify.gone() else holder.verify.visible()
        RichTextUtil.from(item.content).into(holder.content)
        // Without LinkMovementMethod, links in the rich text would not respond to taps.
        holder.content.movementMethod = LinkMovementMethod.getInstance()
        // Depths 0 and 1 both get no indent, so top-level comments and first replies line up.
        // Depth 2 gives 20 dp and depth 3 gives 30 dp, each converted to pixels by dp2px.
        val depth = if (item.depth==1) 0 else item.depth
        holder.container.setPadding(UiUtil.dp2px(depth * 10f),0,0,0)

        // The tint is set on every bind, so recycled rows follow the current theme.
        if (AppTheme.isNightTheme()){
            holder.reply.backgroundTintList = ColorStateList.valueOf(getColour(R.color.night_search_bg_color))
        }else{
            holder.reply.backgroundTintList = ColorStateList.valueOf(getColour(R.color.search_bg_color))
        }

       holder.reply.singleClick {
           // Only a DetailActivity context opens the reply dialog, with this comment's id and
           // author name; any other context ignores the tap.
           if ((holder.itemView.context) is DetailActivity) {
               (holder.itemView.context as DetailActivity).showReplyDialog(item.id,item.authorName)
           }
        }
    }
}
