/*
 * Extends String with JSON parsing through GsonUtil, colour and avatar bitmap generation from the
 * text, an image file name check against a shared pattern, a Gravatar URL built from the MD5 of
 * the string, and a strict boolean parse.
 */
package com.mivabex.reimu.ext

import android.graphics.Bitmap
import com.mivabex.reimu.Constants
import com.mivabex.reimu.utils.ColourUtil
import com.mivabex.reimu.utils.EncryptUtil
import com.mivabex.reimu.utils.GsonUtil
import com.mivabex.reimu.utils.ImageUtil
import java.lang.reflect.Type

inline fun <reified T> String.to(clz: Class<T>): T {
    return GsonUtil.fromJson(this, clz)
}

inline fun <reified T> String.to(type: Type): T {
    return GsonUtil.fromJson(this, type)
}

val String.generateColor: Int
    get() {
        return ColourUtil.calcColorByStr(this)
    }

fun String.generateAvatarBitmap(w: Int, h: Int): Bitmap {
    return ImageUtil.generateAvatarByStr(this, w, h)
}

val String.generateAvatarBitmap: Bitmap
    get() {
        return ImageUtil.generateAvatarByStr(this)
    }

fun String.isImageFile(): Boolean {
    return Constants.ImageFilePattern.matches(this)
}

val String.toAvatarUrl: String
    get() {
        return "https://secure.gravatar.com/avatar/" + "${EncryptUtil.md5(this)}?s=360&d=mm&r=g"
    }

fun String?.toBool(): Boolean {
    // Only the exact lowercase text true yields true; null, empty, or True all give false.
    if (this.isNullOrEmpty()) return false
    return this == "true"
}
