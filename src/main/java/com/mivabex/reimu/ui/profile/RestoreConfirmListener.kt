package com.mivabex.reimu.ui.profile

import android.app.Dialog
import android.content.ContextWrapper
import android.content.DialogInterface

/**
 * Confirm button of the restore dialog: the old bookmarks are copied only once the user agrees.
 */
object RestoreConfirmListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        // The dialog was built on the settings screen, which its themed context wraps.
        var context = (dialogInterface as Dialog).context
        // Unwraps ContextWrapper layers until it reaches the activity. A context chain without the
        // activity fails the cast.
        while (context !is ProfileActivity) context = (context as ContextWrapper).baseContext
        context.copyMarkData()
    }
}
