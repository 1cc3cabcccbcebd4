/*
 * Shows a jump-to-page dialog: show(total, current, allowRecord) opens it, puts both numbers in
 * the title and stores total as the upper bound that confirmClick checks the typed page against. A
 * valid page, entered via the confirm button or the keyboard's done action, clears the field and
 * goes to the listener without closing the dialog. When recording is allowed, a switch bound to
 * AppHolder.recordPaging toggles a label that shows AppConfig.pagingRecordIndex, and only for an
 * index above zero.
 */
package com.mivabex.reimu.widgets.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatEditText
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.gone
import com.mivabex.reimu.ext.lastClickTime
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.AppHolder
import com.mivabex.reimu.utils.KeyBoardUtil
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView

class PagingDialog constructor(context: Context) : BaseDialog(context) {
    /**
     * Highest page confirmClick accepts; it stays 0 until show(total, ...) sets it, so before that
     * every page is rejected.
     */
    private var totalIndex: Int = 0
    private var onConfirmClickListener: OnConfirmClickListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paging_dialog)
    }

    fun show(total: Int, current: Int, allowRecord: Boolean) {
        // Showing first creates the dialog and its layout, so every findViewById below finds its
        // view.
        show()
        totalIndex = total
        if (allowRecord) {
            findViewById<SwitchMaterial>(R.id.paging_record_switch).visible()
            findViewById<SwitchMaterial>(R.id.paging_record_switch).isChecked = AppHolder.recordPaging
            findViewById<SwitchMaterial>(R.id.paging_record_switch).setOnCheckedChangeListener { buttonView, isChecked ->
                AppHolder.recordPaging = isChecked
                updateRecordState(isChecked)
            }
        }
        // The label starts visible only when recording is allowed and switched on and a page has
        // been recorded; with allowRecord false it is always hidden here.
        updateRecordState(AppConfig.pagingRecordIndex > 0 && allowRecord && AppHolder.recordPaging)
        findViewById<AppCompatEditText>(R.id.paging_dialog_edit).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirmClick()
            }
            // Returning true consumes every editor action, though only the done action triggers a
            // confirm.
            true
        }
        findViewById<MaterialTextView>(R.id.paging_dialog_title).setText("跳页(总:$total,当前:${current})")
        val confirmView: View = findViewById<MaterialTextView>(R.id.paging_dialog_confirm)
        val time: Long = 800
        // Ignore repeated clicks within the given interval
        confirmView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val currentTime = System.currentTimeMillis()
                if(currentTime - confirmView.lastClickTime> time || confirmView is Checkable) {
                    confirmView.lastClickTime = currentTime
                    confirmClick()
                }
            }
        })
        val cancelView: View = findViewById<MaterialTextView>(R.id.paging_dialog_cancel)
        cancelView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val currentTime = System.currentTimeMillis()
                if(currentTime - cancelView.lastClickTime> time || cancelView is Checkable) {
                    cancelView.lastClickTime = currentTime
                    dismiss()
                }
            }
        })
        findViewById<AppCompatEditText>(R.id.paging_dialog_edit).requestFocus()
        // Focus is taken at once and again 200 ms later, when the keyboard is also requested, so
        // that request runs after show() has returned.
        findViewById<AppCompatEditText>(R.id.paging_dialog_edit).postDelayed({
            findViewById<AppCompatEditText>(R.id.paging_dialog_edit).requestFocus()
            KeyBoardUtil.showKeybord(findViewById(R.id.paging_dialog_edit))
        }, 200)
    }

    private fun updateRecordState(show: Boolean) {
        // Checks the recorded index again, so switching recording on cannot show a label for page
        // 0.
        if (show && AppConfig.pagingRecordIndex>0) {
            findViewById<MaterialTextView>(R.id.paging_dialog_record).visible()
            findViewById<MaterialTextView>(R.id.paging_dialog_record).setText("考古记录：第${AppConfig.pagingRecordIndex}页")
        } else {
            findViewById<MaterialTextView>(R.id.paging_dialog_record).gone()
        }
    }


    fun confirmClick() {
        val content = findViewById<AppCompatEditText>(R.id.paging_dialog_edit).text.toString()
        // Any non-digit character, such as a minus sign or a decimal point, is refused here, so
        // negative numbers never reach the parse.
        if (!TextUtils.isDigitsOnly(content)) {
            toast("非法字符")
            return
        }
        // Empty or overflowing input is treated as an invalid page
        val index = content.toIntOrNull() ?: 0
        // With total 50, "7" and "007" both give page 7, while "51" or "0" fall outside 1..50 and
        // show the error toast.
        if (index in 1..totalIndex) {
            // Clearing on success means the next show() starts with an empty field.
            findViewById<AppCompatEditText>(R.id.paging_dialog_edit).text?.clear()
            if (findViewById<SwitchMaterial>(R.id.paging_record_switch).isChecked) {
                AppHolder.recordPaging = true
            }
            onConfirmClickListener?.onClick(this@PagingDialog, index)
        } else {
            toast("请输入正确页数")
        }
    }

    override fun dismiss() {
        KeyBoardUtil.closeKeybord(findViewById(R.id.paging_dialog_edit), context)
        super.dismiss()
    }

    fun setOnConfirmClickListener(listener: OnConfirmClickListener?) {
        onConfirmClickListener = listener
    }

    interface OnConfirmClickListener {
        fun onClick(dialogInterface: DialogInterface, index: Int)
    }
}
