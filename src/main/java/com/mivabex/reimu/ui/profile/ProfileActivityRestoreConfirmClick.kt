package com.mivabex.reimu.ui.profile

import android.app.Dialog
import android.content.DialogInterface

/**
 * Confirm button of the restore dialog: the old bookmarks are copied only once the user agrees.
 */
object ProfileActivityRestoreConfirmClick : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        // The dialog was built with the settings screen, which is its owner activity.
        ((dialogInterface as Dialog).ownerActivity as ProfileActivity).copyMarkData()
    }
}
