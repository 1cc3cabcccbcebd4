/*
 * Throttled click handler that asks for confirmation before restoring bookmark data. A BaseDialog
 * warns that the option is meant for users whose bookmarks were lost, and its buttons pass control
 * to RestoreConfirmListener or DismissClickListener.
 */
package com.mivabex.reimu.ui.profile

import android.content.DialogInterface
import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.widgets.dialog.BaseDialog

class RestoreMarkClickListener (private val view:View,private val time:Long,private val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            BaseDialog(activity).apply {
                setTitle(activity.getString(R.string.tip))
                setMessage("这个选项是给收藏数据丢失的人使用的，确定要恢复吗？")
                // Both listeners are named without constructor calls, so they are singleton
                // objects, and the same instances serve every dialog opened here.
                setButton(DialogInterface.BUTTON_POSITIVE,getStr(R.string.confirm),RestoreConfirmListener)
                setButton(DialogInterface.BUTTON_NEGATIVE,getStr(R.string.cancel),DismissClickListener)
                create()
                show()
            }
        }
    }
}
