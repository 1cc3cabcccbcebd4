/*
 * An image view that clips its drawing to the largest circle centred in the view, then strokes a
 * ring on top of the image. Subclasses recolour the ring through the protected borderPaint.
 */
package com.mivabex.reimu.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getColour

/**
 * An image clipped to a circle with a thin ring around it.
 */
open class CircleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val clip = Path()
    protected val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke is 2 dp wide, which is 4 px at xhdpi (density 2).
        strokeWidth = 2 * resources.displayMetrics.density
        color = getColour(R.color.avatar_border_color)
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        clip.reset()
        clip.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW)
        // save and restore limit the clip to the image, so the ring drawn afterwards is not cut
        // off.
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()
        // The radius shrinks by half the stroke width so the whole ring stays inside the view.
        canvas.drawCircle(width / 2f, height / 2f, radius - borderPaint.strokeWidth / 2, borderPaint)
    }
}
