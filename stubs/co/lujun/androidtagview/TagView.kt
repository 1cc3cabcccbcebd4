// Stand-in for the co.lujun.androidtagview library (not served by any registry): the view of one
// tag and the listener for tag clicks.
package co.lujun.androidtagview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * One tag: single-line text on a rounded solid background, both set in code so that it reads the
 * same on day and night screens.
 */
class TagView(context: Context, text: String) : AppCompatTextView(context) {

    /** Told the position and text of a clicked tag. */
    fun interface OnTagClickListener {
        fun onTagClick(position: Int, text: String?)
    }

    init {
        val density = resources.displayMetrics.density
        this.text = text
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setTextColor(TEXT_COLOR)
        val h = (8 * density).toInt()
        val v = (3 * density).toInt()
        setPadding(h, v, h, v)
        background = GradientDrawable().apply {
            setColor(BACKGROUND_COLOR)
            cornerRadius = 12 * density
        }
    }

    private companion object {
        val TEXT_COLOR = Color.parseColor("#424242")
        val BACKGROUND_COLOR = Color.parseColor("#E8E8E8")
    }
}
