/*
 * Opens a fixed web page through ActionManager.openUrl when clicked.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.utils.ActionManager

class AppPageClickListener (private val view:View,private val time:Long):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        // The check reads the constructor's view, not the clicked it. With time 500, a last
        // accepted click at 1000 and a new one at 1300, 300 is not above 500, so the click is
        // ignored and the timestamp stays.
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            ActionManager.openUrl("https://blog.sample-site.example/app")
        }
    }
}
