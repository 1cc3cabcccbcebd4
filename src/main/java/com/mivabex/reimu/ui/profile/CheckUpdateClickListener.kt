/*
 * Throttled click handler that asks the owning ProfileActivity to check for updates, but only once
 * AppHolder.reimuConfig is present.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.utils.AppHolder

class CheckUpdateClickListener (private val view:View,private val time:Long,private val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            // With no config, a failure toast is shown and checkUpdate is skipped; the timestamp
            // was already stored, so a retry inside the interval is still ignored.
            if (AppHolder.reimuConfig==null){
                toast("检查更新失败")
                return
            }
            activity.checkUpdate()
        }
    }
}
