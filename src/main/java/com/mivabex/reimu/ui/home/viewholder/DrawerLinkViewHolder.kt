/*
 * Draws one Link as a tappable text row inside the drawer's nested lists, inflating
 * drawer_item_link when a holder is created and filling in the title on bind.
 */
package com.mivabex.reimu.ui.home.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.akashic.theme.widgets.TintTextView
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.repo.bean.Link
import com.mivabex.reimu.utils.ActionManager
import com.drakeet.multitype.ItemViewDelegate

class DrawerLinkViewHolder : ItemViewDelegate<Link, DrawerLinkViewHolder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: Link) {
        holder.title.apply {
            text = item.title
        }
        // The click action is attached during bind rather than creation because the URL comes from
        // the Link bound to this row at that moment.
        holder.itemView.singleClick {
            ActionManager.openUrl(item.url)
        }
    }

    /**
     * Only inflates the row; text and click handling wait for onBindViewHolder.
     */
    override fun onCreateViewHolder(context: Context, parent: ViewGroup): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.drawer_item_link, parent, false)
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TintTextView = itemView.findViewById(R.id.drawer_link_title)
    }
}
