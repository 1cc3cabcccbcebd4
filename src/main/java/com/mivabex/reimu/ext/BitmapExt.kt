/*
 * Encodes a bitmap as one line of Base64 text.
 */
package com.mivabex.reimu.ext

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

fun Bitmap.toBase64String(): String {
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality value of 100 has no effect.
    compress(Bitmap.CompressFormat.PNG, 100, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
