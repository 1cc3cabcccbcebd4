/*
 * Throttled click handler that clears the image cache through CacheUtil, confirms with a toast,
 * and refreshes the cache-size label on the profile screen.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.utils.CacheUtil
import com.google.android.material.textview.MaterialTextView

class ClearCacheClickListener (private val view:View,private val time:Long,private val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            CacheUtil.clearImageAllCache(activity)
            toast(activity.getString(R.string.clear_done))
            // The size is read again after clearing, so profile_cache_size shows what remains
            // rather than the size before the clear.
            activity.findViewById<MaterialTextView>(R.id.profile_cache_size).text = CacheUtil.getCacheSize(activity)
        }
    }
}
