package com.mivabex.reimu.ui.profile

import com.mivabex.reimu.ext.toast

/**
 * Same message as NoStorageToast, kept as a separate callback instance.
 */
internal object NoStorageToastAlt : (String) -> Unit {
    override fun invoke(it: String) {
        toast("没有存储权限，无法复制数据")
    }
}
