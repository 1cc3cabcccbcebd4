/*
 * Opens a fixed web page through ActionManager when the view is clicked. A click within time
 * milliseconds of the last accepted one is skipped unless the view is Checkable.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.widget.Checkable

import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.utils.ActionManager

internal class GravatarClickListener(
    private val clickedView: View,
    private val time: Long
) : View.OnClickListener {
    override fun onClick(it: View) {
        val current = System.currentTimeMillis()
        if (current - clickedView.lastClickTime > time || clickedView is Checkable) {
            clickedView.lastClickTime = current
            ActionManager.openUrl("https://blog.site.example/gravatar")
        }
    }
}
