/*
 * A single shared dialog button handler that only dismisses the dialog it was clicked in.
 */
package com.mivabex.reimu.ui.profile

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }
}
