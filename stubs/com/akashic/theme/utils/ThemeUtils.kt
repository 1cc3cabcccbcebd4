// Stand-in for the com.akashic.theme library (not served by any registry): holds the app's
// ThemeSwitcher and re-tints an activity's views after a theme change.
package com.akashic.theme.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.akashic.theme.interfaces.ThemeSwitcher
import com.akashic.theme.interfaces.Tintable

object ThemeUtils {

    /** The switcher given to [init]; null until then, and Tint widgets keep their XML colours. */
    internal var switcher: ThemeSwitcher? = null
        private set

    fun init(switcher: ThemeSwitcher) {
        this.switcher = switcher
    }

    /**
     * Calls tint on every Tintable view in the activity's window, the decor view included. Views
     * not attached at the moment (e.g. recycled list rows) are not reached; the Tint widgets
     * re-tint themselves when attached again.
     */
    fun refreshUI(activity: Activity) {
        tintTree(activity.window.decorView)
    }

    private fun tintTree(view: View) {
        if (view is Tintable) view.tint()
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) tintTree(view.getChildAt(i))
        }
    }
}
