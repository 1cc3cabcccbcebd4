/*
 * Shows a text-entry dialog whose title, starting text and input type are stored by the setters
 * and only pushed into the layout when show() runs, so setters called after show() take effect on
 * the next show(). Confirm hands the current text to the registered listener without closing the
 * dialog, and cancel dismisses it. Both buttons ignore a repeat click within 800 ms. The soft
 * keyboard is opened shortly after showing and closed on every dismiss.
 */
package com.mivabex.reimu.widgets.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatEditText
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.utils.KeyBoardUtil
import com.google.android.material.textview.MaterialTextView

class EditDialog constructor(context: Context) : BaseDialog(context) {
    private var mTitle: CharSequence? = null
    private var mContent: CharSequence? = null
    /**
     * Defaults to plain text; any flags passed to setInputType replace this value as a whole.
     */
    private var mInputType = InputType.TYPE_CLASS_TEXT
    private var onConfirmClickListener: OnConfirmClickListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_dialog)
    }

    override fun show() {
        // super.show() must come first: it creates the dialog on first use, which runs onCreate
        // and sets the layout that the lookups below depend on.
        super.show()
        findViewById<MaterialTextView>(R.id.edit_dialog_title).setText(mTitle)
        findViewById<AppCompatEditText>(R.id.edit_dialog_edit).postDelayed({
            findViewById<AppCompatEditText>(R.id.edit_dialog_edit).requestFocus()
            KeyBoardUtil.showKeybord(findViewById(R.id.edit_dialog_edit))
        }, 200)
        findViewById<AppCompatEditText>(R.id.edit_dialog_edit).setText(mContent)
        findViewById<AppCompatEditText>(R.id.edit_dialog_edit).inputType = mInputType
        // Moves the cursor after the last character, so content "abc" puts it at 3; a null content
        // leaves an empty field with the cursor at 0.
        findViewById<AppCompatEditText>(R.id.edit_dialog_edit).setSelection(findViewById<AppCompatEditText>(R.id.edit_dialog_edit).text!!.length)
        val confirmView: View = findViewById<MaterialTextView>(R.id.edit_dialog_confirm)
        val time: Long = 800
        // Ignore repeated clicks within the given interval
        confirmView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val currentTime = System.currentTimeMillis()
                // After a click at 1000 ms, a second one at 1500 ms is dropped (500 ≤ 800) while
                // one at 1900 ms passes; Checkable views skip the check and always pass.
                if(currentTime - confirmView.lastClickTime> time || confirmView is Checkable) {
                    confirmView.lastClickTime = currentTime
                    onConfirmClickListener?.onClick(this@EditDialog, findViewById<AppCompatEditText>(R.id.edit_dialog_edit).text.toString())
                }
            }
        })
        val cancelView: View = findViewById<MaterialTextView>(R.id.edit_dialog_cancel)
        cancelView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val currentTime = System.currentTimeMillis()
                if(currentTime - cancelView.lastClickTime> time || cancelView is Checkable) {
                    cancelView.lastClickTime = currentTime
                    dismiss()
                }
            }
        })
    }

    override fun setTitle(title: CharSequence?) {
        mTitle = title
    }

    override fun setTitle(titleId: Int) {
        mTitle = getStr(titleId)
    }

    fun setContent(content: String?) {
        mContent = content
    }

    fun setInputType(type: Int) {
        mInputType = type
    }

    override fun dismiss() {
        KeyBoardUtil.closeKeybord(findViewById(R.id.edit_dialog_edit), context)
        super.dismiss()
    }

    fun setOnConfirmClickListener(listener: OnConfirmClickListener?) {
        onConfirmClickListener = listener
    }

    interface OnConfirmClickListener {
        fun onClick(dialogInterface: DialogInterface, content: String)
    }
}
