/*
 * Binds an Article into a card row of a multitype RecyclerView list. onCreateViewHolder inflates
 * the layout, ViewHolder caches its child views, and onBindViewHolder refills them each time a row
 * is reused. Avatars come from a bitmap generated from the author name for wild items, or from the
 * authorAvatarUrl LiveData, which is observed through the delegate's lifecycle owner while it is
 * still empty. Taps on the card, the summary text, the avatar, the tags and the categories go to
 * ActionManager; the card and plain summary text both use openDetail.
 */
package com.mivabex.reimu.ui.common.viewholder

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.Layout
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import co.lujun.androidtagview.TagContainerLayout

import com.akashic.theme.widgets.TintImageView
import com.akashic.theme.widgets.TintMaterialCardView
import com.akashic.theme.widgets.TintTextView
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.OnTagClickListener
import com.mivabex.reimu.ext.generateAvatarBitmap
import com.mivabex.reimu.ext.setOnItemClickListener
import com.mivabex.reimu.ext.gone
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.repo.bean.Article
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.ImageUtil
import com.mivabex.reimu.utils.RichTextUtil
import com.mivabex.reimu.utils.glide.GlideApp
import com.mivabex.reimu.widgets.theme.TintCircleImageView
import com.drakeet.multitype.ItemViewDelegate

class ArticleViewHolder(private val lifecycleOwner: LifecycleOwner)
    : ItemViewDelegate<Article, ArticleViewHolder.ViewHolder>() {

    /**
     * Looks up each child view once per inflated row; since the fields are non-null, a missing id
     * in article_item throws when the holder is built.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: TintMaterialCardView = itemView.findViewById(R.id.article_item_container)
        val avatar: TintCircleImageView = itemView.findViewById(R.id.article_item_avatar)
        val author: TintTextView = itemView.findViewById(R.id.article_item_author)
        val time: TintTextView = itemView.findViewById(R.id.article_item_time)
        val commentCount: TintTextView = itemView.findViewById(R.id.article_item_comment_count)
        val title: TintTextView = itemView.findViewById(R.id.article_item_title)
        val cover: TintImageView = itemView.findViewById(R.id.article_item_cover)
        val summary: TintTextView = itemView.findViewById(R.id.article_item_summary)
        val tag: TagContainerLayout = itemView.findViewById(R.id.article_item_tag)
        val cate: TagContainerLayout = itemView.findViewById(R.id.article_item_category)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Article) {
        // Wild items never read authorAvatarUrl for the image; the avatar is always generated from
        // the author name.
        if (item.fromWild) {
            GlideApp.with(holder.itemView)
                .load(item.authorName.generateAvatarBitmap)
                .placeholder(R.drawable.who)
                .into(holder.avatar)
        }
        else {
            // With no avatar URL yet, the observer reloads the image on every change of the value.
            // It is tied to the lifecycle owner, not to the holder, so it loads only while the
            // holder still shows this author.
            if (item.authorAvatarUrl.value.isNullOrEmpty()) {
                // Each bind of this item replaces its observer on the same LiveData.
                item.authorAvatarUrl.removeObservers(lifecycleOwner)
                item.authorAvatarUrl.observe(lifecycleOwner, Observer {
                    // After the holder is rebound to another author, the shown name differs, so
                    // the callback skips loading rather than putting this author's avatar into
                    // another row.
                    if (holder.author.text.toString() != item.authorName) return@Observer
                    GlideApp.with(holder.itemView)
                        .load(item.authorAvatarUrl.value)
                        .placeholder(BitmapDrawable(holder.itemView.resources,
                            item.authorName.generateAvatarBitmap))
                        .into(holder.avatar)
                })
            } else {
                GlideApp.with(holder.itemView)
                    .load(item.authorAvatarUrl.value)
                    .placeholder(BitmapDrawable(holder.itemView.resources,
                        item.authorName.generateAvatarBitmap))
                    .into(holder.avatar)
            }
        }
        holder.author.text = item.authorName
        holder.time.text = item.postTime
        holder.commentCount.text = item.commentCount
        holder.title.text = item.title
        // Hiding on an empty summary keeps a recycled holder from showing an earlier item's text.
        if (item.summary.isEmpty()) {
            holder.summary.gone()
        } else {
            holder.summary.visible()
            RichTextUtil.from(item.summary).into(holder.summary)
            // A tap on a link span triggers the link, a tap elsewhere opens the article
            holder.summary.setOnTouchListener { v, event ->
                val action: Int = event.action
                val tv: TextView = v as TextView
                val sp: Any = tv.text
                // Only a finger lift on spanned text is acted on; other events and plain text fall
                // through to the consumed return below.
                if (sp is SpannableString && action == MotionEvent.ACTION_UP) {
                    var x: Float = event.x
                    var y: Float = event.y
                    // Moves the touch point from view coordinates into layout coordinates: touch x
                    // 50 with left padding 16 and scrollX 0 gives x 34.
                    x -= tv.totalPaddingLeft.toFloat()
                    y -= tv.totalPaddingTop.toFloat()
                    x += tv.scrollX.toFloat()
                    y += tv.scrollY.toFloat()
                    val layout: Layout = tv.layout
                    val line: Int = layout.getLineForVertical(y.toInt())
                    val off: Int = layout.getOffsetForHorizontal(line, x)
                    // getSpans with equal start and end returns the clickable spans covering that
                    // character; only the first is used when several overlap.
                    val links: Array<ClickableSpan> = sp
                        .getSpans(off, off, ClickableSpan::class.java)
                    if (links.isNotEmpty()) {
                        links[0].onClick(tv)
                    } else {
                        openDetail(item)
                    }
                }
                // Returning true consumes every touch event, including down and move, so no other
                // click handling of the summary view receives them.
                true
            }
            // The summary opens the article only through the touch listener above, not as a
            // clickable view.
            holder.summary.isClickable = false
            holder.summary.isLongClickable = false
        }
        // An empty cover URL hides the cover; otherwise it loads with a placeholder from
        // ImageUtil.
        if (item.coverUrl.isNotEmpty()) {
            holder.cover.visible()
            GlideApp.with(holder.cover)
                .load(item.coverUrl)
                .placeholder(ImageUtil.getReimuPlaceholder(holder.itemView.context))
                .into(holder.cover)
        }
        else {
            holder.cover.gone()
        }

        // The avatar URL is read at click time, so it may still be null or empty while the
        // LiveData has no value.
        holder.avatar.singleClick(800) {
            ActionManager.openAuthorHomepage(item.authorId, item.authorName,
                item.authorAvatarUrl.value)
        }

        // Clearing first keeps a recycled holder from accumulating the previous item's tags.
        holder.tag.removeAllTags()
        item.tagList.forEach { holder.tag.addTag(it.title) }
        holder.tag.setOnItemClickListener(object : OnTagClickListener {
            override fun onTagClick(position: Int, text: String?) {
                ActionManager.openTag(text!!)
            }
        })

        holder.cate.removeAllTags()
        item.categoryList.forEach { holder.cate.addTag(it.title) }
        holder.cate.setOnItemClickListener(object : OnTagClickListener {
            override fun onTagClick(position: Int, text: String?) {
                // position indexes categoryList directly, which lines up because tags were added
                // in list order just above.
                ActionManager.openCategory(text!!, item.categoryList[position].value)
            }
        })

        // A tap on the card opens the same detail page as a tap on plain summary text.
        holder.container.singleClick(800) {
            openDetail(item)
        }
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself; parent only supplies
     * layout parameters.
     */
    override fun onCreateViewHolder(context: Context, parent: ViewGroup): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.article_item, parent, false)
        )
    }

    /**
     * Collects the fields the detail page needs, reading the current avatar URL value at the
     * moment of the tap.
     */
    private fun openDetail(item: Article) {
        ActionManager.openDetail(
            item.id,
            item.title,
            item.coverUrl,
            item.authorName,
            item.authorAvatarUrl.value
        )
    }

}
