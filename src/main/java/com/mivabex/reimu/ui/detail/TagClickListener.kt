/*
 * Passes each tapped tag's text to ActionManager.openTag, ignoring the position; a null text
 * throws.
 */
package com.mivabex.reimu.ui.detail

import com.mivabex.reimu.ext.OnTagClickListener
import com.mivabex.reimu.utils.ActionManager

/**
 * tag 点击事件
 */
class TagClickListener : OnTagClickListener {
    override fun onTagClick(position: Int, text: String?) {
        ActionManager.openTag(text!!)
    }
}
