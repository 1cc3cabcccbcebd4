/*
 * A CircleImageView whose tint() reloads the ring colour through AppTheme and redraws the view.
 * tint() runs at construction and on every later call.
 */
package com.mivabex.reimu.widgets.theme

import android.content.Context
import android.util.AttributeSet
import com.akashic.theme.interfaces.Tintable
import com.mivabex.reimu.R
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.widgets.CircleImageView

/**
 * A CircleImageView whose ring follows the day or night theme.
 */
class TintCircleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CircleImageView(context, attrs, defStyleAttr), Tintable {

    init {
        // Runs at construction so the first draw already uses AppTheme's colour instead of the one
        // CircleImageView set.
        tint()
    }

    override fun tint() {
        borderPaint.color = AppTheme.getColorById(context, R.color.avatar_border_color)
        invalidate()
    }
}
