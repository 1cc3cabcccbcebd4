/*
 * Lets the user drag category tiles in a four-column grid to reorder them, and saves the new order
 * to AppConfig as JSON after every move. The list is parsed from AppConfig.categories on create,
 * given to the adapter and reordered in place by the drag callback. The first tile stays fixed. On
 * destroy, the name now in second place is logged.
 */
package com.mivabex.reimu.ui.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.mivabex.reimu.R
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.ext.generateAvatarBitmap
import com.mivabex.reimu.ext.to
import com.mivabex.reimu.ext.toJsonStr
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.repo.bean.ArticleCate
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.FlurryUtil
import com.mivabex.reimu.utils.glide.GlideApp
import com.drakeet.multitype.ItemViewDelegate
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.material.textview.MaterialTextView
import com.google.gson.reflect.TypeToken
import java.util.Collections

@Route(path = Constants.RouterPath.CATEGORY_SORT)
class CategorySortActivity : BaseActivity(R.layout.category_sort_activity) {

    /**
     * The same list is handed to the adapter as its items and reordered in place by onMove.
     */
    private lateinit var cateList: List<ArticleCate>

    private var listAdapter: MultiTypeAdapter = MultiTypeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbar_title).text = "分类排序"

        // The TypeToken keeps List<ArticleCate> available at runtime, since a plain class literal
        // would lose the element type.
        val listType = object : TypeToken<List<ArticleCate>>() {}.type
        cateList = AppConfig.categories.to(listType)

        val dragCallback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Returning 0 flags means the first tile, the home category, cannot be picked up
                // at all.
                if (viewHolder.adapterPosition == 0) {
                    toast("首页不可以拖动")
                    return 0
                }
                var dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                return makeMovementFlags(dragFlags, 0)
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // Dropping onto position 0 is refused, so nothing can push the home tile out of
                // first place.
                if (to == 0) {
                    toast("首页不可以拖动")
                    return false
                }
                // Adjacent swaps shift every item in between by one instead of exchanging the two
                // ends. For example, moving from 2 to 5 swaps 2-3, 3-4 and 4-5, so the dragged
                // item lands at 5 and the old items 3 to 5 move up to 2 to 4.
                if (from < to) {
                    for (i in from until to) {
                        Collections.swap(cateList, i, i + 1)
                    }
                } else {
                    for (i in from downTo to + 1) {
                        Collections.swap(cateList, i, i - 1)
                    }
                }
                // notifyItemMoved animates just this step rather than rebinding the whole grid.
                listAdapter.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
                // The whole order is saved on every single-step move, so it persists even if the
                // screen is closed in the middle of a drag.
                AppConfig.categories = cateList.toJsonStr()
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                //不做滑动
            }
        }

        val categorySortList = findViewById<RecyclerView>(R.id.category_sort_list)
        categorySortList.layoutManager = GridLayoutManager(this,4)
        listAdapter.register(ArticleCate::class.java, CategoryItemDelegate())
        listAdapter.items = cateList
        categorySortList.adapter = listAdapter
        ItemTouchHelper(dragCallback).attachToRecyclerView(findViewById<RecyclerView>(R.id.category_sort_list))

    }

    override fun onDestroy() {
        super.onDestroy()
        // Index 1 is the first movable slot, so this logs which category the user placed right
        // after the home tile.
        FlurryUtil.sort(cateList[1].name)
    }

    inner class CategoryItemDelegate : ItemViewDelegate<ArticleCate, CateViewHolder>() {

        override fun onBindViewHolder(holder: CateViewHolder, item: ArticleCate) {
            // The icon is a 96 by 96 bitmap generated from the category name rather than a loaded
            // image.
            GlideApp.with(this@CategorySortActivity).load(item.name.generateAvatarBitmap(96, 96)).into(holder.icon)
            holder.title.text = item.name
        }

        override fun onCreateViewHolder(context: Context, parent: ViewGroup): CateViewHolder {
            return CateViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.category_sort_item,
                    parent,
                    false
                )
            )
        }

    }

    inner class CateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val icon: AppCompatImageView = itemView.findViewById(R.id.category_sort_icon)
        val title: MaterialTextView = itemView.findViewById(R.id.category_sort_title)

    }

}
