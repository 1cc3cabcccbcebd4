/*
 * Throttled click handler that deletes every WebView cookie through CookieManager and then shows
 * the logout-done toast.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.webkit.CookieManager
import android.widget.Checkable
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.ext.toast

class ClearCookieClickListener (private val view:View,private val time:Long,private val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            // A null callback means no completion notice; removal is asynchronous, so the toast
            // can appear before the cookies are gone.
            CookieManager.getInstance().removeAllCookies(null)
            toast(activity.getString(R.string.logout_done))
        }
    }
}
