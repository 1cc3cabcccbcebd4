/*
 * Throttled click handler that flips the fingerprint switch, logs its new state through
 * FlurryUtil, and saves that state in appSetting.useFinger before persisting with updateDataBase.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.utils.FlurryUtil
import com.google.android.material.switchmaterial.SwitchMaterial

class FingerSwitchClickListener (private val view:View,private val time:Long,private val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            // The switch is toggled first, and every later line reads isChecked again, so the log
            // and the saved setting both get the state after the toggle.
            activity.findViewById<SwitchMaterial>(R.id.profile_use_finger_switch).isChecked = !activity.findViewById<SwitchMaterial>(R.id.profile_use_finger_switch).isChecked
            FlurryUtil.log("use_finger ${activity.findViewById<SwitchMaterial>(R.id.profile_use_finger_switch).isChecked }")
            // useFinger is stored as the text "true" or "false", not as a Boolean.
            activity.appSetting?.useFinger = "${activity.findViewById<SwitchMaterial>(R.id.profile_use_finger_switch).isChecked }"
            activity.updateDataBase()
        }
    }
}
