// Stand-in for the com.gavin.com.library StickyDecoration library (not served by any registry):
// group headers for a vertical RecyclerView list, the top one sticky.
package com.gavin.com.library

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts a header (a background bar with the group name) above the first item of each group, where a
 * group is a run of adjacent items with the same name; items whose name is null get no header. The
 * header of the group at the top of the list stays pinned there until the next group pushes it up.
 * The header is twice the text size high.
 */
class StickyDecoration private constructor(builder: Builder) : RecyclerView.ItemDecoration() {
    private val listener = builder.listener
    private val sideMargin = builder.textSideMargin
    private val backgroundPaint = Paint().apply { color = builder.groupBackground }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = builder.groupTextColor
        textSize = builder.groupTextSize.toFloat()
    }
    private val headerHeight = builder.groupTextSize * 2

    /** Gives the group name of the item at an adapter position. */
    fun interface GroupListener {
        fun getGroupName(position: Int): String?
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        outRect.set(0, if (startsGroup(parent, position)) headerHeight else 0, 0, 0)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val top = parent.paddingTop
        var stickyDrawn = false
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            val name = groupName(parent, position) ?: continue
            if (!stickyDrawn) {
                // The topmost item's group: pinned at the top, or lower while its own header is in
                // full view, and pushed up by the end of the group.
                stickyDrawn = true
                var bottom = top + headerHeight
                if (startsGroup(parent, position)) bottom = maxOf(bottom, child.top)
                if (groupName(parent, position + 1) != name) {
                    bottom = minOf(bottom, child.bottom)
                }
                drawHeader(c, name, left, bottom - headerHeight, right, bottom)
            } else if (startsGroup(parent, position)) {
                drawHeader(c, name, left, child.top - headerHeight, right, child.top)
            }
        }
    }

    private fun drawHeader(c: Canvas, name: String, left: Int, top: Int, right: Int, bottom: Int) {
        val l = left.toFloat()
        c.drawRect(l, top.toFloat(), right.toFloat(), bottom.toFloat(), backgroundPaint)
        val metrics = textPaint.fontMetrics
        val baseline = (top + bottom) / 2f - (metrics.ascent + metrics.descent) / 2f
        c.drawText(name, (left + sideMargin).toFloat(), baseline, textPaint)
    }

    /** The group name at [position]; null outside the adapter (e.g. for NO_POSITION). */
    private fun groupName(parent: RecyclerView, position: Int): String? {
        val count = parent.adapter?.itemCount ?: 0
        return if (position in 0 until count) listener.getGroupName(position) else null
    }

    private fun startsGroup(parent: RecyclerView, position: Int): Boolean {
        val name = groupName(parent, position) ?: return false
        return position == 0 || groupName(parent, position - 1) != name
    }

    /** Collects the look of the headers; start with [Builder.init]. */
    class Builder private constructor(internal val listener: GroupListener) {
        internal var groupBackground = Color.parseColor("#EEEEEE")
        internal var groupTextColor = Color.BLACK
        internal var groupTextSize = 40
        internal var textSideMargin = 10

        fun setGroupBackground(color: Int) = apply { groupBackground = color }

        fun setGroupTextColor(color: Int) = apply { groupTextColor = color }

        /** Text size in px; the header is twice as high. */
        fun setGroupTextSize(px: Int) = apply { groupTextSize = px }

        /** Space in px between the list's left edge and the group name. */
        fun setTextSideMargin(px: Int) = apply { textSideMargin = px }

        fun build() = StickyDecoration(this)

        companion object {
            @JvmStatic
            fun init(listener: GroupListener) = Builder(listener)
        }
    }
}
