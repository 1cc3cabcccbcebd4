// Stand-in for the com.akashic.theme library (not served by any registry): the colour resource ids
// a Tint widget was given in its layout, and their application through the ThemeSwitcher.
package com.akashic.theme.widgets

import android.content.res.ColorStateList
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import com.akashic.theme.utils.ThemeUtils
import com.google.android.material.card.MaterialCardView

/**
 * Remembers which @color resources the layout set for textColor, background, tint (android: or
 * app:), cardBackgroundColor and backgroundTint; other values (literal colours, drawables, theme
 * attributes) are left to the view itself.
 */
internal class TintColors(view: View, attrs: AttributeSet?) {
    private val ids = LinkedHashMap<String, Int>()

    init {
        if (attrs != null) {
            for (i in 0 until attrs.attributeCount) {
                val name = attrs.getAttributeName(i)
                if (name !in NAMES) continue
                val id = attrs.getAttributeResourceValue(i, 0)
                if (id != 0 && isColor(view.resources, id)) ids[name] = id
            }
        }
    }

    /**
     * Sets each remembered colour as the switcher resolves it now; does nothing before
     * ThemeUtils.init.
     */
    fun apply(view: View) {
        val switcher = ThemeUtils.switcher ?: return
        for ((name, id) in ids) {
            val color = switcher.getColorById(view.context, id)
            when (name) {
                TEXT_COLOR -> (view as? TextView)?.setTextColor(color)
                BACKGROUND -> view.setBackgroundColor(color)
                TINT -> (view as? ImageView)?.let {
                    ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(color))
                }
                CARD_BACKGROUND -> (view as? MaterialCardView)?.setCardBackgroundColor(color)
                BACKGROUND_TINT -> {
                    ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
                }
            }
        }
    }

    private fun isColor(resources: Resources, id: Int): Boolean =
        try {
            resources.getResourceTypeName(id) == "color"
        } catch (e: Resources.NotFoundException) {
            false
        }

    private companion object {
        const val TEXT_COLOR = "textColor"
        const val BACKGROUND = "background"
        const val TINT = "tint"
        const val CARD_BACKGROUND = "cardBackgroundColor"
        const val BACKGROUND_TINT = "backgroundTint"
        val NAMES = setOf(TEXT_COLOR, BACKGROUND, TINT, CARD_BACKGROUND, BACKGROUND_TINT)
    }
}
