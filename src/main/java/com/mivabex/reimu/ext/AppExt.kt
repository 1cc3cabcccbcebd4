package com.mivabex.reimu.ext

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.mivabex.reimu.utils.AppUtil
import com.orhanobut.logger.Logger

/**
 * Lazy, so the main-thread Handler is made only the first time a toast comes from another thread.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Opens the screen routed at path; finish closes the screen on top, the one that asked.
 */
fun go(path: String, bundle: Bundle? = null, finish: Boolean = false) {
    ARouter.getInstance().build(path).with(bundle).navigation()
    if (finish) AppUtil.getTopActivity().finish()
}

/**
 * Safe from any thread: off the main thread the toast is posted to it.
 */
fun toast(msg: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(AppUtil.application, msg, duration).show()
    } else {
        mainHandler.post { Toast.makeText(AppUtil.application, msg, duration).show() }
    }
}

fun toast(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) = toast(getStr(resId), duration)

fun getStr(@StringRes id: Int): String = AppUtil.application.getString(id)

@ColorInt
fun getColour(@ColorRes id: Int): Int = ContextCompat.getColor(AppUtil.application, id)

/**
 * Logs only in debug builds, where ReimuApp adds the log adapter.
 */
fun debug(msg: Any?) = Logger.d(msg)

/**
 * Falls back to the class name when message is null, so the result is never null.
 */
fun Throwable.getMsg(): String = message ?: javaClass.simpleName
