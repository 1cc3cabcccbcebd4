/*
 * Handles confirm on the password edit dialog. An empty entry shows a tip and leaves the dialog
 * open. Any other entry closes it, stores the encrypted password in appSetting and shows the typed
 * text in the profile password field. It then saves through the activity of the owning
 * PasswordEditClickListener.
 */
package com.mivabex.reimu.ui.profile

import android.content.DialogInterface

import com.mivabex.reimu.R
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.utils.EncryptUtil
import com.mivabex.reimu.widgets.dialog.EditDialog

import com.google.android.material.textview.MaterialTextView

/**
 * Confirm handler for the password edit dialog.
 */
class PasswordConfirmListener(private val owner: PasswordEditClickListener) : EditDialog.OnConfirmClickListener {
    override fun onClick(dialogInterface: DialogInterface, content: String) {
        if (content.isEmpty()) {
            toast(owner.activity.getString(R.string.empty_password_tip))
            return
        }
        dialogInterface.dismiss()
        with(owner.activity) {
            this.appSetting?.password = EncryptUtil.encrypt(content)
            this.findViewById<MaterialTextView>(
                R.id.profile_password
            ).text = content
            this.updateDataBase()
        }
    }
}
