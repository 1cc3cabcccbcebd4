/*
 * Maps text to one of ten fixed colours, which ImageUtil uses for letter avatars.
 */
package com.mivabex.reimu.utils

import android.graphics.Color
import androidx.annotation.ColorInt

object ColourUtil {
    /**
     * floorMod keeps the index in 0 to 9 even for negative hash codes; for example, a hash of -3
     * picks index 7.
     */
    private val palette = intArrayOf(
        Color.parseColor("#E57373"), Color.parseColor("#F06292"), Color.parseColor("#BA68C8"),
        Color.parseColor("#7986CB"), Color.parseColor("#4FC3F7"), Color.parseColor("#4DB6AC"),
        Color.parseColor("#81C784"), Color.parseColor("#FFB74D"), Color.parseColor("#A1887F"),
        Color.parseColor("#90A4AE")
    )

    /**
     * The same text always gets the same colour.
     */
    @ColorInt
    fun calcColorByStr(s: String): Int = palette[Math.floorMod(s.hashCode(), palette.size)]
}
