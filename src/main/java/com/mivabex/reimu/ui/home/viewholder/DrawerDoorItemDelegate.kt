/*
 * Renders a DrawerDoorList as a card: a CardTitleView header over a nested vertical RecyclerView
 * of Link rows drawn by DrawerLinkViewHolder. The delegate owns one MultiTypeAdapter and one
 * backing list; onCreateViewHolder wires both to the inner RecyclerView, then each bind refills
 * the list and tells the adapter to redraw.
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
import com.mivabex.reimu.ui.home.entity.DrawerDoorList
import com.mivabex.reimu.widgets.CardTitleView
import com.drakeet.multitype.ItemViewDelegate
import com.drakeet.multitype.MultiTypeAdapter

class DrawerDoorItemDelegate : ItemViewDelegate<DrawerDoorList, DrawerDoorItemDelegate.ViewHolder>() {

    /**
     * Created once per delegate instance and attached to the inner RecyclerView of every holder
     * this delegate creates.
     */
    private val multiTypeAdapter = MultiTypeAdapter()
    /**
     * The same list object is assigned to multiTypeAdapter.items, so what is put here is what the
     * adapter reads after notifyDataSetChanged.
     */
    private val dataList = mutableListOf<Link>()

    override fun onBindViewHolder(holder: ViewHolder, item: DrawerDoorList) {
        holder.title.text = item.title
        // Clearing first drops rows left from the previous bind; when item.list is null the nested
        // list ends with zero rows.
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
