/*
 * Builds an EditDialog filled with the current text and hands the confirmed text to the caller.
 */
package com.mivabex.reimu.ui.profile

import android.app.Activity
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatEditText
import com.mivabex.reimu.R
import com.mivabex.reimu.widgets.dialog.EditDialog

/**
 * Text dialogs of the settings screen; the entered text is handed to onConfirm.
 */
object ProfileDialog {

    fun showEditTextDialog(
        activity: Activity,
        @StringRes title: Int,
        @StringRes hintText: Int,
        text: String,
        onConfirm: (String) -> Unit
    ) {
        EditDialog(activity).apply {
            setTitle(title)
            setContent(text)
            setOnConfirmClickListener(object : EditDialog.OnConfirmClickListener {
                override fun onClick(dialogInterface: DialogInterface, content: String) {
                    // The dialog is dismissed before the callback runs, so onConfirm sees it
                    // already closed.
                    dialogInterface.dismiss()
                    onConfirm(content)
                }
            })
            show()
            // Done after show(), which creates the dialog, so the edit field can be found.
            findViewById<AppCompatEditText>(R.id.edit_dialog_edit).setHint(hintText)
        }
    }
}
