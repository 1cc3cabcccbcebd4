/*
 * Shows and hides the soft keyboard through InputMethodManager.
 */
package com.mivabex.reimu.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyBoardUtil {

    /**
     * SHOW_IMPLICIT is only a request, and the system may ignore it, for example when the view has
     * no focus.
     */
    fun showKeybord(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
     */
    fun openKeybord(editText: EditText, context: Context) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Uses the field's window token; flag 0 hides the keyboard however it was shown.
     */
    fun closeKeybord(editText: EditText, context: Context) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
