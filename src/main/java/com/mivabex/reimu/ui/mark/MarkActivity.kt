/*
 * Shows the user's saved marks as a paged list, grouped under sticky year-month headers, with
 * pull-to-refresh and load-more. Each MarkListWrapper that the view model emits goes to
 * updateList. updateList appends that page to markDataList, which is the same list the adapter
 * shows and which the header callback and the item delegate read by position. onRefresh clears
 * that list before asking the model for a fresh first page, and a page that comes back empty turns
 * off load-more. Long-pressing an item asks for confirmation, then removes the item both locally
 * and through the model.
 */
package com.mivabex.reimu.ui.mark

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivabex.reimu.R
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.ext.getColour
import com.mivabex.reimu.ext.generateColor
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.invisible
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.repo.local.entity.MarkEntity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.utils.UiUtil
import com.mivabex.reimu.widgets.StateLayout
import com.mivabex.reimu.widgets.dialog.BaseDialog
import com.drakeet.multitype.ItemViewDelegate
import com.drakeet.multitype.MultiTypeAdapter
import com.gavin.com.library.StickyDecoration
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

@Route(path = Constants.RouterPath.MARK)
class MarkActivity : BaseActivity(R.layout.mark_activity),
    OnRefreshLoadMoreListener {
    private val model: MarkViewModel by viewModels()
    /**
     * This list is the adapter's items object, so each change to it must be followed by a matching
     * notify call on markAdapter, or the RecyclerView falls out of step.
     */
    private var markDataList = mutableListOf<MarkEntity>()
    private var markAdapter = MultiTypeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.toolbar_title).text = "我的收藏"
        findViewById<TextView>(R.id.toolbar_title).singleClick(800) {
            findViewById<RecyclerView>(R.id.mark_listView).smoothScrollToPosition(0)
        }
        findViewById<SmartRefreshLayout>(R.id.mark_refreshLayout).setOnRefreshLoadMoreListener(this)
        initList()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        markDataList.clear()
        // The adapter is notified right after clearing, so it never binds positions that no longer
        // exist while the reload is pending.
        markAdapter.notifyDataSetChanged()
        findViewById<StateLayout>(R.id.mark_stateLayout).showLoadView()
        // Turns load-more back on, because updateList switches it off once a page comes back
        // empty.
        refreshLayout.setEnableLoadMore(true)
        model.refresh()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        model.load()
    }

    private fun initList() {
        //创建适配器
        markAdapter.register(MarkEntity::class.java, MarkItemViewHolder())
        markAdapter.items = markDataList
        val decoration =
            StickyDecoration
                .Builder.init { position ->
                    // 分组名: 取时间的年月部分
                    val date = markDataList[position].time.substring(0, 6)
                    "${date.substring(0, 4)}年${date.substring(4)}月"
                }
                .setGroupBackground(
                    getColour(
                        if (AppTheme.isNightTheme()) R.color.night_background
                        else R.color.content_background_color
                    )
                )
                .setGroupTextColor(
                    getColour(
                        if (AppTheme.isNightTheme()) R.color.white
                        else R.color.black
                    )
                )
                .setGroupTextSize(48)
                .setTextSideMargin(UiUtil.dp2px(10F))
                .build()
        findViewById<RecyclerView>(R.id.mark_listView).run {
            layoutManager = LinearLayoutManager(this@MarkActivity)
            addItemDecoration(decoration)
            adapter = markAdapter
        }
        // Each emitted wrapper is treated as one more page. model.load() asks for the next one,
        // whether this is the first page or a later page.
        model.getObserver(MarkListWrapper::class.java).observe(this) { updateList(it) }
        model.load()
    }

    private fun updateList(markListWrapper: MarkListWrapper) {
        val list = markListWrapper.list
        // No new items and nothing already shown means the list is truly empty. Only the refresh
        // indicator is finished on this path.
        if (list.isEmpty() && markDataList.isEmpty()) {
            findViewById<StateLayout>(R.id.mark_stateLayout).showEmptyView()
            findViewById<SmartRefreshLayout>(R.id.mark_refreshLayout).finishRefresh()
            return
        }
        findViewById<SmartRefreshLayout>(R.id.mark_refreshLayout).finishRefresh()
        findViewById<SmartRefreshLayout>(R.id.mark_refreshLayout).finishLoadMore()
        findViewById<StateLayout>(R.id.mark_stateLayout).showContentView()
        // An empty page after data already exists marks the end of the list. Load-more stays
        // disabled until onRefresh turns it back on.
        if (list.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.mark_refreshLayout).setEnableLoadMore(false)
            return
        }
        // New rows go after the existing ones. For example, 20 existing items plus a page of 10
        // gives notifyItemRangeInserted(20, 10).
        val pos = markDataList.size
        markDataList.addAll(list)
        markAdapter.notifyItemRangeInserted(pos, list.size)
    }

    /**
     * 单个item的逻辑
     */
    inner class MarkItemViewHolder : ItemViewDelegate<MarkEntity, ViewHolder>() {
        override fun onCreateViewHolder(context: Context, parent: ViewGroup) =
            ViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.mark_item,
                    parent, false
                )
            )

        override fun onBindViewHolder(holder: ViewHolder, item: MarkEntity) {
            holder.day.setText(item.time.drop(6))
            val pos = holder.adapterPosition
            // At position 0 the item is compared with itself, which is why the check below also
            // tests pos != 0.
            val preTime = markDataList[if (pos == 0) 0 else pos - 1].time
            holder.day.apply {
                setText(item.time.substring(6))
                // The day label is hidden when the previous item has the exact same time string.
                // Only the first item of each run shows it, and the first row always shows it.
                if (preTime == item.time && pos != 0) {
                    invisible()
                } else {
                    visible()
                }
            }
            // The colour is derived from the title, so two items with the same title get the same
            // day colour.
            holder.day.setTextColor(item.title.generateColor)
            holder.title.text = item.title
            holder.card.singleClick(800) {
                ActionManager.openUrl(item.url)
            }
            holder.card.setOnLongClickListener {
                BaseDialog(this@MarkActivity).run {
                    setTitle("确定要删除吗?")
                    setMessage(item.title)
                    setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        getStr(R.string.confirm)
                    ) { dialog, _ ->
                        dialog.dismiss()
                        // The item is removed from the list before notifying, and the holder's
                        // current position is used because earlier deletions may have shifted it.
                        // The model is then asked to delete the item by its url.
                        markDataList.remove(item)
                        markAdapter.notifyItemRemoved(holder.adapterPosition)
                        model.remove(item.url)
                    }
                    setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        getStr(R.string.cancel)
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }
                    create()
                    show()
                }
                // Returning true consumes the long press, so the card's click action does not also
                // fire.
                true
            }
        }
    }

    /**
     * Looks up the title, day and card views once per inflated row, so binding does not search the
     * layout again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<MaterialTextView>(R.id.mark_item_title)
        val day = itemView.findViewById<MaterialTextView>(R.id.mark_item_day)
        val card = itemView.findViewById<MaterialCardView>(R.id.mark_item_card)
    }
}
