/*
 * A bottom-sheet dialog that collects a password and passes it to one registered listener. The
 * style is set in onCreate and the layout is inflated in onCreateView. On every onResume the sheet
 * colours the input for the current theme, focuses it, opens the keyboard and attaches the confirm
 * handler. The listener should be set before the user confirms; otherwise confirming only clears
 * the field.
 */
package com.mivabex.reimu.ui.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getColour
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.utils.KeyBoardUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.password_layout.view.*

class PasswordFragment : BottomSheetDialogFragment() {

    // Stays null until setOnPasswordConfirmListener is called, and the safe call on confirm then
    // does nothing.
    private var onPasswordConfirmListener: OnPasswordConfirmListener? = null

    interface OnPasswordConfirmListener {
        fun onClick(password: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BaseBottomSheetDialog)
    }

    override fun onResume() {
        super.onResume()

        // Runs on each resume, so a theme change made while the sheet was paused is applied when
        // it returns.
        if (AppTheme.isNightTheme()) {
            requireView().password_content.setTextColor(getColour(R.color.night_textColorPrimaryNoDisable))
        } else {
            requireView().password_content.setTextColor(getColour(R.color.textColorPrimaryNoDisable))
        }

        with(requireView().password_content) {
            requestFocus()

            // show keybord
            KeyBoardUtil.showKeybord(this)
        }

        requireView().password_confirm.run {
            singleClick(800) {
                onPasswordConfirmListener?.onClick(requireView().password_content.text.toString())

                // Cleared after the text has been read into a String, so a reused sheet opens
                // empty.
                requireView().password_content.text?.clear()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.password_layout, container, false)
    }

    fun setOnPasswordConfirmListener(listener: OnPasswordConfirmListener) {
        onPasswordConfirmListener = listener
    }
}
