/*
 * Toggles the paging switch when its container is clicked, stores the new state as a string in the
 * activity's appSetting and asks the activity to persist it.
 */
package com.mivabex.reimu.ui.profile

import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout

import com.mivabex.reimu.R
import com.mivabex.reimu.ext.lastClickTime

import com.google.android.material.switchmaterial.SwitchMaterial

internal class PagingSwitchClickListener(
    private val clickedView: View,
    private val time: Long, private val activity: ProfileActivity
) : View.OnClickListener {
    override fun onClick(it: View) {
        val current = System.currentTimeMillis()
        if (current - clickedView.lastClickTime > time || clickedView is Checkable) {
            clickedView.lastClickTime = current
            // clickedView must be a FrameLayout or this cast throws; the switch itself is looked
            // up by id on the activity.
            with(clickedView as FrameLayout) {
                activity.findViewById<SwitchMaterial>(R.id.profile_use_paging_switch).apply {
                    this.isChecked = !this.isChecked
                }
                val usePaging = activity.findViewById<SwitchMaterial>(R.id.profile_use_paging_switch).isChecked
                activity.appSetting?.usePaging = usePaging.toString()
            }
            // Runs even when appSetting is null, after the setting has been written.
            activity.updateDataBase()
        }
    }
}
