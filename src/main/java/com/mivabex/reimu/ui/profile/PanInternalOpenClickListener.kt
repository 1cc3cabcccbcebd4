/*
 * Throttled click handler that toggles the internal-open switch and stores its new state in
 * AppConfig.panOpenInternal.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.utils.AppConfig
import com.google.android.material.switchmaterial.SwitchMaterial

class PanInternalOpenClickListener (private val view:View,private val time:Long,private val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            // The switch is flipped first and then read again, so AppConfig gets the state after
            // the toggle; an unchecked switch turned on stores true.
            activity.findViewById<SwitchMaterial>(R.id.profile_pan_internal_open_switch).isChecked = !activity.findViewById<SwitchMaterial>(R.id.profile_pan_internal_open_switch).isChecked
            AppConfig.panOpenInternal = activity.findViewById<SwitchMaterial>(R.id.profile_pan_internal_open_switch).isChecked
        }
    }
}
