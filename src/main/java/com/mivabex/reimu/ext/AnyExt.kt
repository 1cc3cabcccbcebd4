/*
 * Turns any value, null included, into JSON text through GsonUtil.
 */
package com.mivabex.reimu.ext

import com.mivabex.reimu.utils.GsonUtil

fun Any?.toJsonStr(): String {
    return GsonUtil.toJson(this)
}
