/*
 * A title label whose background shape is filled by day with a colour derived from its own text,
 * and at night with a fixed colour; the text colour follows the same night check. The colouring
 * runs at construction (skipped in the layout editor), after each setText(String?) call, and
 * whenever the theme library calls tint().
 */
package com.mivabex.reimu.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import com.akashic.theme.interfaces.Tintable
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getColour
import com.mivabex.reimu.ext.generateColor
import com.mivabex.reimu.utils.AppTheme
import com.google.android.material.textview.MaterialTextView

class CardTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defAttrStyle: Int = 0
) : MaterialTextView(context, attrs, defAttrStyle), Tintable {

    init {
        if (!isInEditMode) {
            applyTintColor()
        }
    }


    /**
     * This is an overload rather than an override, so only calls with a String? argument reach the
     * recolouring.
     */
    fun setText(text: String?) {
        super.setText(text)
        applyTintColor()
    }


    private fun applyTintColor() {
        val isNight = AppTheme.isNightTheme()
        val gradientDrawable = GradientDrawable().apply {
            setColor(
                if (isNight)
                    getColour(R.color.night_search_bg_color)
                else
                    this@CardTitleView.text.toString().generateColor
            )
            // The pairs are x/y radii for top-left, top-right, bottom-right and bottom-left, in
            // pixels; only the bottom-right corner is rounded.
            cornerRadii =
                floatArrayOf(0f, 0f, 0f, 0f, 16f, 16f, 0f, 0f)
        }
        background = gradientDrawable

        setTextColor(getColour(if (isNight) R.color.night_textColorSecondary else R.color.white))
    }

    override fun tint() {
        applyTintColor()
    }

}
