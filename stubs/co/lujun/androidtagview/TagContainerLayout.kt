// Stand-in for the co.lujun.androidtagview library (not served by any registry): a layout of tags
// in rows that wrap, with a click listener.
package co.lujun.androidtagview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its tags out left to right and starts a new row when the next one doesn't fit; a tag wider
 * than the layout is cut to its width.
 */
class TagContainerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    private val gap = (5 * resources.displayMetrics.density).toInt()
    private var listener: TagView.OnTagClickListener? = null

    /** Appends a tag; a click on it reports its current position and its text. */
    fun addTag(text: String) {
        val tag = TagView(context, text)
        tag.setOnClickListener { listener?.onTagClick(indexOfChild(tag), text) }
        addView(tag)
    }

    fun removeAllTags() {
        removeAllViews()
    }

    fun setOnTagClickListener(listener: TagView.OnTagClickListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val childWidthSpec = if (widthMode == MeasureSpec.UNSPECIFIED)
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        else MeasureSpec.makeMeasureSpec(maxOf(maxWidth, 0), MeasureSpec.AT_MOST)
        val childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        var x = 0
        var rowHeight = 0
        var height = 0
        var widest = 0
        forEachVisible { child ->
            child.measure(childWidthSpec, childHeightSpec)
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                height += rowHeight + gap
                x = 0
                rowHeight = 0
            }
            x += child.measuredWidth
            widest = maxOf(widest, x)
            x += gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        height += rowHeight
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        forEachVisible { child ->
            if (x > paddingLeft && x + child.measuredWidth > maxRight) {
                y += rowHeight + gap
                x = paddingLeft
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }

    private inline fun forEachVisible(action: (View) -> Unit) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) action(child)
        }
    }
}
