/*
 * Opens the category sort screen by routing to "/category_sort/" through go, but drops a click on
 * clickedView that comes within time milliseconds of the last accepted one.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.widget.Checkable

import com.mivabex.reimu.ext.go
import com.mivabex.reimu.ext.lastClickTime

internal class CategorySortClickListener(private val clickedView: View, private val time: Long) :
    View.OnClickListener {
    override fun onClick(it: View) {
        val current = System.currentTimeMillis()
        if (current - clickedView.lastClickTime > time || clickedView is Checkable) {
            clickedView.lastClickTime = current
            go("/category_sort/")
        }
    }
}
