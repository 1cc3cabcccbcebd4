/*
 * Helpers for the theme-switch animation, dp conversion and colour shifting. startRevealAnim
 * snapshots the window into an ImageView placed behind everything and covers it with a clickable
 * blank view. It then uses createCircularRevealAnim to grow a circle from targetView's centre over
 * the window's original content. When the animation ends, the listener removes both helper views.
 * dp2px gives that circle a 16dp head start, and the two colour helpers shift HSV saturation and
 * value by 0.3 in opposite directions.
 */
package com.mivabex.reimu.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorInt
import kotlin.math.pow
import kotlin.math.sqrt

object UiUtil {

    /*
    * create and start reveal animation
    *          旧ui截图           新ui（targetView）
    *               |                  |
    *               |                  |
    *       img  <  |---------view切换-|--------->  view
    *               |   (圆形扩散动画)  |
    *               |                  |
    * 将旧ui截图作为背景图，在其上设置一个可点击的view，防止点击事件穿透到targetView上
    * 使用圆形扩散动画在targetView上显示新ui，完成切换后移除img和view，防止过度绘制
    * */
    fun startRevealAnim(activity: Activity, targetView: View) {
        val decorView = activity.window.decorView as ViewGroup

        val img = ImageView(activity)
        val bitmap = takeSnapShot(decorView)
        img.setImageBitmap(bitmap)
        val imgLp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Index 0 puts the snapshot below the existing content, so the decor's former first child
        // becomes child 1.
        decorView.addView(img, 0, imgLp)

        val view = View(activity)
        view.isClickable = true
        val lp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        decorView.addView(view, lp)

        // Child 1 is the content that was on screen before img was added; revealing it over the
        // snapshot shows the new UI growing out of targetView.
        val anim = createCircularRevealAnim(decorView.getChildAt(1), targetView)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                decorView.removeView(img)
                decorView.removeView(view)
            }
        })
        // This 1000 ms replaces the 500 ms set inside createCircularRevealAnim.
        anim.duration = 1000
        anim.start()
    }

    private fun takeSnapShot(view: View): Bitmap {
        // Bitmap.createBitmap throws if the decor view's width or height is still zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.layout(0, 0, view.width, view.height)
        view.draw(canvas)
        return bitmap
    }


    fun dp2px(dpValue: Float): Int {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue,
            ScreenUtil.displayMetrics
        )
        // Adding 0.5 before truncation rounds to the nearest pixel; for example, 1dp at density
        // 1.5 gives 1.5 + 0.5 = 2.
        return (px + 0.5f).toInt()
    }

    private fun createCircularRevealAnim(targetView: View, baseView: View): Animator {
        val points = IntArray(2)
        baseView.getLocationInWindow(points)
        val centerX = points[0] + baseView.width / 2
        val centerY = points[1] + baseView.height / 2

        val startRadius = baseView.width.coerceAtLeast(baseView.height) / 2

        val offset = dp2px(16f)

        val maxX = centerX.coerceAtLeast(targetView.width - centerX)
        val maxY = centerY.coerceAtLeast(targetView.height - centerY)
        // This is the distance from the centre to the farthest corner; for a 1080x1920 view
        // centred at (540, 1800) it is sqrt(540² + 1800²) ≈ 1879.
        val finalRadius = sqrt(maxX.toDouble().pow(2.0) + maxY.toDouble().pow(2.0))

        val anim = ViewAnimationUtils.createCircularReveal(
            targetView,
            centerX,
            centerY,
            startRadius.toFloat() + offset,
            finalRadius.toFloat()
        )
        anim.duration = 500

        return anim
    }

    fun getBrighterColor(@ColorInt colorInt: Int): Int {
        val colors: FloatArray = FloatArray(3)
        Color.colorToHSV(colorInt, colors)
        colors[1] -= 0.3f
        colors[2] += 0.3f
        // HSVToColor without an alpha argument returns an opaque colour, so the input's alpha is
        // dropped; for example, HSV (200, 0.8, 0.5) becomes (200, 0.5, 0.8).
        return Color.HSVToColor(colors)
    }

    fun getDarkColor(@ColorInt colorInt: Int): Int {
        val colors: FloatArray = FloatArray(3)
        Color.colorToHSV(colorInt, colors)
        colors[1] += 0.3f
        colors[2] -= 0.3f
        return Color.HSVToColor(colors)
    }
}
