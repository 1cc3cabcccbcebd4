/*
 * Links a drawer header ViewGroup to an AppBarLayout in a CoordinatorLayout. Each time the bar
 * moves, the header is shifted down and its first child view is scaled.
 */
package com.mivabex.reimu.ui.home.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class DrawerUserInfoBehavior(context: Context, attributeSet: AttributeSet) :
    CoordinatorLayout.Behavior<ViewGroup>(context, attributeSet) {
    override fun layoutDependsOn(parent: CoordinatorLayout, child: ViewGroup, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: ViewGroup, dependency: View): Boolean {
        // With a bar height of 600 and a y of -200, top is 400, giving a translation of 340. per
        // is then -1/3, so the first child scales to 0.8. per is capped at 1, so scale never
        // exceeds 1.6.
        val top = dependency.layoutParams.height + dependency.y
        var per = dependency.y / dependency.height
        if (per >= 1f) {
            per = 1f
        }
        child.translationY = top * .85f
        val avatarView = child.getChildAt(0)
        avatarView.scaleX = (1 + per * .6).toFloat()
        avatarView.scaleY = (1 + per * .6).toFloat()
        return true
    }
}
