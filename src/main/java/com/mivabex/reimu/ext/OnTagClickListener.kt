package com.mivabex.reimu.ext

import co.lujun.androidtagview.TagContainerLayout

/**
 * Reports the position and text of the clicked tag.
 */
interface OnTagClickListener {
    fun onTagClick(position: Int, text: String?)
}

/**
 * Hands the tag clicks of the layout to the app's listener.
 */
fun TagContainerLayout.setOnItemClickListener(listener: OnTagClickListener) {
    setOnTagClickListener { position, text -> listener.onTagClick(position, text) }
}
