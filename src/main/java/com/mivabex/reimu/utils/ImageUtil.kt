package com.mivabex.reimu.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

object ImageUtil {
    private var reimuPlaceholder: Drawable? = null

    /**
     * The first character of the text in white on the text's colour.
     */
    fun generateAvatarByStr(s: String, w: Int = 96, h: Int = 96): Bitmap {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(ColourUtil.calcColorByStr(s))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // The text is half the height, e.g. 48px on the default 96px.
            textSize = h / 2f
            textAlign = Paint.Align.CENTER
        }
        // ascent is negative, so this centres the glyph box vertically rather than placing the
        // baseline at the middle.
        val y = h / 2f - (paint.descent() + paint.ascent()) / 2
        // Empty text draws no letter, only the colour.
        canvas.drawText(s.take(1), w / 2f, y, paint)
        return bitmap
    }

    /**
     * The cover placeholder, the same image the article page shows before its pictures load;
     * kept until clearReimuPlaceholder.
     */
    fun getReimuPlaceholder(context: Context): Drawable =
        reimuPlaceholder ?: context.assets.open("reimu.webp").use {
            BitmapDrawable(context.resources, BitmapFactory.decodeStream(it))
        }.also { reimuPlaceholder = it }

    fun clearReimuPlaceholder() {
        reimuPlaceholder = null
    }
}
