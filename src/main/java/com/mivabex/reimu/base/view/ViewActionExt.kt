/*
 * Routes each posted action to onActionComing, observed through the activity or the fragment's
 * view lifecycle.
 */
package com.mivabex.reimu.base.view

import androidx.lifecycle.MutableLiveData

fun MutableLiveData<ViewAction>.attach(activity: BaseActivity) {
    this.observe(activity, {
        activity.onActionComing(it)
    })
}

fun MutableLiveData<ViewAction>.attach(fragment: BaseFragment) {
    this.observe(fragment.viewLifecycleOwner, {
        fragment.onActionComing(it)
    })
}
