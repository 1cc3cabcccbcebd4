/*
 * Throttled click handler that opens an EditDialog prefilled with appSetting.name and saves a
 * non-empty nickname on confirm. The new name is written to appSetting, shown in profile_nickname
 * and persisted with updateDataBase.
 */
package com.mivabex.reimu.ui.profile

import android.content.DialogInterface
import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.widgets.dialog.EditDialog
import com.google.android.material.textview.MaterialTextView

class NicknameClickListener (private val view:View,private val time:Long,private val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            EditDialog(activity).apply {
                setTitle(activity.getString(R.string.setting_nickname_title))
                setContent(activity.appSetting?.name)
                setOnConfirmClickListener(object : EditDialog.OnConfirmClickListener{
                    override fun onClick(dialogInterface: DialogInterface, content: String) {
                        // Empty input only toasts and returns without dismissing, so the user can
                        // retype; any non-empty string, including one of only spaces, is accepted.
                        if (content.isEmpty()){
                            toast(activity.getString(R.string.empty_nickname_tip))
                            return
                        }
                        // The dialog closes before any state changes. The label is updated even
                        // when appSetting is null and the assignment is skipped.
                        dialogInterface.dismiss()
                        activity.appSetting?.name = content
                        activity.findViewById<MaterialTextView>(R.id.profile_nickname).text = content
                        activity.updateDataBase()
                    }
                })
            }.show()
        }
    }
}
