/*
 * Fetched anew from the application's resources on every access.
 */
package com.mivabex.reimu.utils

import android.util.DisplayMetrics

object ScreenUtil {
    val displayMetrics: DisplayMetrics
        get() = AppUtil.application.resources.displayMetrics
}
