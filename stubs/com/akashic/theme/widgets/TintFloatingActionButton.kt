// Stand-in for the com.akashic.theme library (not served by any registry):
// a FloatingActionButton whose layout colours follow the app's ThemeSwitcher.
package com.akashic.theme.widgets

import android.content.Context
import android.util.AttributeSet
import com.akashic.theme.interfaces.Tintable
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Shows the @color ids its layout gives (here typically backgroundTint, tint) as the
 * ThemeSwitcher resolves them: at construction, on tint() and whenever it is attached again (a
 * recycled list row).
 */
class TintFloatingActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FloatingActionButton(context, attrs), Tintable {

    private val colors = TintColors(this, attrs)

    init {
        colors.apply(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        colors.apply(this)
    }

    override fun tint() {
        colors.apply(this)
    }
}
