/*
 * A Glide bitmap transformation that draws the source into a pooled ARGB_8888 bitmap through a
 * colour matrix. The matrix adds one fixed offset to red, green and blue and leaves alpha as it
 * is. The disk cache key, equals and hashCode all derive from the brightness, so two values never
 * share a cached result.
 */
package com.mivabex.reimu.utils.glide.transformation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Shifts every colour channel by brightness * 255; a negative brightness darkens, e.g. for the
 * night theme.
 */
class BrightnessFilterTransformation(private val brightness: Float) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The requested outWidth and outHeight are ignored, so the result keeps the source's size.
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        // Worked example: a brightness of -0.2 gives a shift of -51, so a channel of 200 becomes
        // 149. ColorMatrix clamps every result to the range 0..255.
        val shift = brightness * 255
        val matrix = ColorMatrix(
            floatArrayOf(
                1f, 0f, 0f, 0f, shift,
                0f, 1f, 0f, 0f, shift,
                0f, 0f, 1f, 0f, shift,
                0f, 0f, 0f, 1f, 0f
            )
        )
        Canvas(result).drawBitmap(toTransform, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The brightness text is part of the digest, so results for -0.2 and -0.3 get different
        // disk cache keys.
        messageDigest.update("$ID$brightness".toByteArray())
    }

    override fun equals(other: Any?) = other is BrightnessFilterTransformation && other.brightness == brightness

    override fun hashCode() = ID.hashCode() + (brightness * 1000).toInt()

    companion object {
        private const val ID = "com.mivabex.reimu.utils.glide.transformation.BrightnessFilterTransformation"
    }
}
