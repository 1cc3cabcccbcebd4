/*
 * Throttled click handler that opens a password EditDialog prefilled with the decrypted stored
 * password and hands confirmation to PasswordConfirmListener.
 */
package com.mivabex.reimu.ui.profile

import android.text.InputType
import android.view.View
import android.widget.Checkable
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.utils.EncryptUtil
import com.mivabex.reimu.widgets.dialog.EditDialog

/**
 * activity is internal rather than private, so code in the same module, such as the
 * PasswordConfirmListener that receives this listener, can read it.
 */
class PasswordEditClickListener (private val view:View,private val time:Long,internal val activity: ProfileActivity):View.OnClickListener{
    override fun onClick(it: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - view.lastClickTime > time || view is Checkable) {
            view.lastClickTime = currentTime
            val s = activity.appSetting?.password
            // A null or empty stored password skips EncryptUtil.decrypt and goes to setContent as
            // it is; only a non-empty value is decrypted.
            val content = if (s.isNullOrEmpty()) s else EncryptUtil.decrypt(s)
            EditDialog(activity).apply {
                setTitle(activity.getString(R.string.setting_password_title))
                setContent(content)
                setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                setOnConfirmClickListener(PasswordConfirmListener(this@PasswordEditClickListener))
            }.show()
        }
    }
}
