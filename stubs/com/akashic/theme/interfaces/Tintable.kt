// Stand-in for the com.akashic.theme library (not served by any registry): the mark of a view that
// re-applies its colours when the theme changes.
package com.akashic.theme.interfaces

/**
 * A view that can re-apply its theme colours; ThemeUtils.refreshUI calls tint on every one it
 * finds.
 */
interface Tintable {
    fun tint()
}
