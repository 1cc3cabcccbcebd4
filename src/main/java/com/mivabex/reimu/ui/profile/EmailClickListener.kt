/*
 * Throttled click handler that opens an EditDialog prefilled with the stored email and checks the
 * input on confirm before saving it. A valid address is written to activity.appSetting, the avatar
 * and the profile_email label are refreshed, and the setting is persisted with updateDataBase.
 */
package com.mivabex.reimu.ui.profile

import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.Constants
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.widgets.dialog.EditDialog
import com.google.android.material.textview.MaterialTextView

class EmailClickListener (private val view:View,private val time:Long,private val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            EditDialog(activity).apply {
                setTitle(activity.getString(R.string.setting_email_title))
                // The email input type only changes the keyboard layout; it checks nothing, and
                // checking is left to the confirm handler.
                setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                setContent(activity.appSetting?.email)
                setOnConfirmClickListener(object :EditDialog.OnConfirmClickListener{
                    override fun onClick(dialogInterface: DialogInterface, content: String) {
                        // Empty input, or input that Email_Pattern does not fully match, only
                        // shows a toast and returns without dismissing, so the dialog stays open
                        // for correction.
                        if (content.isEmpty()){
                            toast(activity.getString(R.string.empty_email_tip))
                            return
                        }
                        if (!Constants.Regex.Email_Pattern.matches(content)){
                            toast(activity.getString(R.string.invalid_email_tip))
                            return
                        }
                        dialogInterface.dismiss()
                        // The email is stored before updateAvatar and updateDataBase run. If
                        // appSetting is null the assignment is skipped, yet the label and database
                        // calls still run.
                        activity.appSetting?.email = content
                        activity.updateAvatar()
                        activity.findViewById<MaterialTextView>(R.id.profile_email).text = content
                        activity.updateDataBase()
                    }
                })
            }.show()
        }
    }
}
