package com.mivabex.reimu.ui.profile

import com.mivabex.reimu.ext.toast

/**
 * Permission-denied (and rationale) callback that only tells the user the data cannot be copied
 * without storage permission.
 */
internal object NoStorageToast : (String) -> Unit {
    override fun invoke(it: String) {
        toast("没有存储权限，无法复制数据")
    }
}
