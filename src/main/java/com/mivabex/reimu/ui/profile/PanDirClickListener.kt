/*
 * Throttled click handler that edits the pan directory: an EditDialog shows AppConfig.panDir and,
 * on confirm, stores a new value that must be non-empty and start with a slash. The value goes to
 * AppConfig rather than appSetting, and updateDataBase is not called.
 */
package com.mivabex.reimu.ui.profile

import android.content.DialogInterface
import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.widgets.dialog.EditDialog
import com.google.android.material.textview.MaterialTextView

class PanDirClickListener (private val view:View,private val time:Long,private val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            EditDialog(activity).apply {
                setTitle(activity.getString(R.string.setting_pan_dir_title))
                setContent(AppConfig.panDir)
                setOnConfirmClickListener(object :EditDialog.OnConfirmClickListener{
                    override fun onClick(dialogInterface: DialogInterface, content: String) {
                        // Both checks toast and return without dismissing, which keeps the dialog
                        // open; for example "docs" is refused while "/docs" is accepted.
                        if (content.isEmpty()){
                            toast(activity.getString(R.string.empty_dir_tip))
                            return
                        }
                        if (!content.startsWith("/")){
                            toast(activity.getString(R.string.padn_dir_error_tip))
                            return
                        }
                        dialogInterface.dismiss()
                        // Only AppConfig and the profile_pan_dir label change; the path is stored
                        // exactly as typed, with no trimming or trailing-slash handling.
                        AppConfig.panDir = content
                        activity.findViewById<MaterialTextView>(R.id.profile_pan_dir).text = content
                    }
                })
            }.show()
        }
    }
}
