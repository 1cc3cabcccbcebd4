/*
 * Navigates to the "/about/" route through go, unless the last accepted click on the bound view
 * came within time milliseconds; Checkable views skip that wait.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.ext.lastClickTime

class AboutClickListener (private val view:View,private val time:Long):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            go("/about/")
        }
    }
}
