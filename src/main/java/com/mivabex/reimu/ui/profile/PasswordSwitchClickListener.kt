/*
 * Toggles the password-lock switch when its container is clicked, using the same time-based click
 * throttle as the other profile listeners. The new state is logged through FlurryUtil, written as
 * a string to appSetting.usePassword and saved by updateDataBase. When AppConfig.firstUsePassword
 * is set and the switch has just been turned on, a dialog also tells the user the default
 * password.
 */
package com.mivabex.reimu.ui.profile

import android.content.DialogInterface
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout

import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.FlurryUtil
import com.mivabex.reimu.widgets.dialog.BaseDialog

import com.google.android.material.switchmaterial.SwitchMaterial

internal class PasswordSwitchClickListener(
    private val clickedView: View,
    private val time: Long, private val activity: ProfileActivity
) : View.OnClickListener {
    override fun onClick(it: View) {
        val current = System.currentTimeMillis()
        // Example: with time 500 and the last accepted click at 1000 ms, a click at 1300 ms is
        // ignored for a non-Checkable view, while one at 1600 ms toggles the switch.
        if (current - clickedView.lastClickTime > time || clickedView is Checkable) {
            clickedView.lastClickTime = current
            with(clickedView as FrameLayout) {
                activity.findViewById<SwitchMaterial>(R.id.profile_use_password_switch).apply {
                    this.isChecked = !this.isChecked
                }
                FlurryUtil.log("use_password ${activity.findViewById<SwitchMaterial>(R.id.profile_use_password_switch).isChecked}")
                // The tip appears only when switching on, never when switching off.
                if (AppConfig.firstUsePassword && activity.findViewById<SwitchMaterial>(R.id.profile_use_password_switch).isChecked) {
                    BaseDialog(activity).apply {
                        this.setTitle(activity.getString(R.string.tip))
                        this.setMessage(
                            String.format(
                                activity.getString(R.string.default_password_format),
                                "⑨"
                            )
                        )
                        this.setButton(
                            DialogInterface.BUTTON_POSITIVE,
                            getStr(R.string.i_know),
                            DismissClickListener
                        )
                    }.apply {
                        // The dialog is built and shown only after its title, message and button
                        // have been set.
                        create()
                        show()
                    }
                }
                activity.appSetting?.usePassword =
                    activity.findViewById<SwitchMaterial>(R.id.profile_use_password_switch).isChecked.toString()
            }
            activity.updateDataBase()
        }
    }
}
