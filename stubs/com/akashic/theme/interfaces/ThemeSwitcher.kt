// Stand-in for the com.akashic.theme library (not served by any registry): the colour source that
// the Tint widgets ask for the current theme's colours.
package com.akashic.theme.interfaces

import android.content.Context

/**
 * Resolves colours for the current theme. The app implements it (AppTheme) and registers it with
 * ThemeUtils.init.
 */
interface ThemeSwitcher {

    /** The colour the current theme gives the attribute [attrId]. */
    fun getColorByAttr(context: Context?, attrId: Int): Int

    /** The colour to show for the (day) colour resource [colorId] in the current theme. */
    fun getColorById(context: Context?, colorId: Int): Int
}
