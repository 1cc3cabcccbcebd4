/*
 * A SmartRefreshLayout that sets its primary colours through AppTheme. This happens at
 * construction and again on every tint() call.
 */
package com.mivabex.reimu.widgets.theme

import android.content.Context
import android.util.AttributeSet
import com.akashic.theme.interfaces.Tintable
import com.mivabex.reimu.R
import com.mivabex.reimu.utils.AppTheme
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * A SmartRefreshLayout whose header and footer colours follow the day or night theme.
 */
class TintSmartRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SmartRefreshLayout(context, attrs), Tintable {

    init {
        tint()
    }

    override fun tint() {
        // The order matters: the background colour comes first and the primary text colour second.
        setPrimaryColors(
            AppTheme.getColorById(context, R.color.background_color),
            AppTheme.getColorById(context, R.color.textColorPrimaryNoDisable)
        )
    }
}
