/*
 * Shows a DrawerTextItem as a titled text card: creation inflates drawer_item_text and looks up
 * the title and content views once, and bind copies the item's title and content into them, with
 * no click handling.
 */
package com.mivabex.reimu.ui.home.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.akashic.theme.widgets.TintTextView
import com.mivabex.reimu.R
import com.mivabex.reimu.ui.home.entity.DrawerTextItem
import com.mivabex.reimu.widgets.CardTitleView
import com.drakeet.multitype.ItemViewDelegate

class DrawerTextViewHolder : ItemViewDelegate<DrawerTextItem, DrawerTextViewHolder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: DrawerTextItem) {
        holder.title.text = item.title
        holder.content.text = item.content
    }

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.drawer_item_text, parent, false)
        )
    }

    /**
     * The views are found once here so that binds of recycled rows reuse them instead of searching
     * the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: CardTitleView = itemView.findViewById(R.id.drawer_item_title)
        val content: TintTextView = itemView.findViewById(R.id.drawer_item_content)
    }
}
