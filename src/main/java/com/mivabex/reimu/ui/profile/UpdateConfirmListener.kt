/*
 * Update dialog button handler that closes the dialog and then opens the URL held in the given
 * UpdateInfo through ActionManager.
 */
package com.mivabex.reimu.ui.profile

import android.content.DialogInterface

import com.mivabex.reimu.repo.bean.ReimuConfig
import com.mivabex.reimu.utils.ActionManager

class UpdateConfirmListener(private val updateInfo: ReimuConfig.Result.UpdateInfo) :
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        ActionManager.openUrl(updateInfo.url)
    }
}
