/*
 * Shows a DrawerListItem as a titled card holding a vertical list of Link rows, each drawn by
 * DrawerLinkViewHolder. One MultiTypeAdapter and one Link list belong to the delegate; creating a
 * holder points its inner RecyclerView at that adapter, and binding swaps the list contents for
 * the item's links before a full refresh.
 */
package com.mivabex.reimu.ui.home.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivabex.reimu.R
import com.mivabex.reimu.repo.bean.Link
import com.mivabex.reimu.ui.home.entity.DrawerListItem
import com.mivabex.reimu.widgets.CardTitleView
import com.drakeet.multitype.ItemViewDelegate
import com.drakeet.multitype.MultiTypeAdapter

class DrawerFriendViewHolder : ItemViewDelegate<DrawerListItem, DrawerFriendViewHolder.ViewHolder>() {

    /**
     * A single adapter per delegate, shared by every inner RecyclerView this delegate sets up in
     * onCreateViewHolder.
     */
    private val multiTypeAdapter = MultiTypeAdapter()
    /**
     * Backing store for multiTypeAdapter.items; the adapter holds this very list, so bind edits it
     * in place.
     */
    private val dataList = mutableListOf<Link>()

    override fun onBindViewHolder(holder: ViewHolder, item: DrawerListItem) {
        holder.title.text = item.title
        // If item.list is null only the clear takes effect, leaving an empty inner list under the
        // title.
        dataList.clear()
        item.list?.let { dataList.addAll(it) }
        multiTypeAdapter.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(context)
            .inflate(R.layout.drawer_item_list, parent, false)
        ).apply {
            listView.apply {
                layoutManager = LinearLayoutManager(this.context)
                adapter = multiTypeAdapter
            }
            multiTypeAdapter.register(DrawerLinkViewHolder())
            multiTypeAdapter.items = dataList
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: CardTitleView = itemView.findViewById(R.id.drawer_item_title)
        val listView: RecyclerView = itemView.findViewById(R.id.drawer_item_listView)
    }
}
