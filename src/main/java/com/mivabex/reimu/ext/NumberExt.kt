/*
 * Scales sp to pixels and back by display density; Int forms truncate, so 3 at density 1.5 gives
 * 4.
 */
package com.mivabex.reimu.ext

import com.mivabex.reimu.utils.ScreenUtil

val Float.sp2px: Float
    get() {
        return (this * ScreenUtil.displayMetrics.density)
    }

val Float.sp: Float
    get() {
        return this / ScreenUtil.displayMetrics.density
    }

val Int.sp2px: Int
    get() {
        return this.toFloat().sp2px.toInt()
    }

val Int.sp: Int
    get() {
        return this.toFloat().sp.toInt()
    }
