package com.mivabex.reimu.ext

/**
 * Reports the position and text of the clicked tag.
 */
interface OnTagClickListener {
    fun onTagClick(position: Int, text: String)
}
