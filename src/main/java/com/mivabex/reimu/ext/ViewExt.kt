/*
 * Extension helpers for setting view visibility and for throttling clicks. Both singleClick
 * variants install a click listener that compares the current time with a per-view timestamp
 * stored in the view's tag, and run the callback only when more than `time` ms (800 by default)
 * have passed.
 */
package com.mivabex.reimu.ext

import android.view.View
import android.widget.Checkable

fun View.gone() {
    this.visibility = View.GONE
}

fun View.visible() {
    this.visibility = View.VISIBLE
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

/**
 * 防止按钮点多次重复调用的扩展方法
 */
fun <T : View> T.singleClick(time: Long = 800, block: (T) -> Unit) {
    setOnClickListener {
        val currentTime = System.currentTimeMillis()
        val lastClickTime = lastClickTime
        // 如果是Checkbox或者是Radio就忽略
        if (currentTime - lastClickTime > time || this is Checkable) {
            // The timestamp is updated only when the callback runs, so dropped clicks don't extend
            // the wait; for example, clicks at 0, 500 and 900 ms run at 0 and 900.
            this.lastClickTime = currentTime
            block(this)
        }
    }
}
fun <T : View> T.singleClick(onClickListener:View.OnClickListener, time: Long = 800){
    setOnClickListener {
        val currentTime = System.currentTimeMillis()
        val lastClickTime = lastClickTime
        if (currentTime - lastClickTime > time || this is Checkable)
        {
            this.lastClickTime = currentTime
            onClickListener.onClick(this)
        }
    }
}

/**
 * 记录View最后一次点击的时间
 */
var <T : View> T.lastClickTime: Long
    set(value) = setTag(TAG_KEY_LAST_CLICK_TIME, value)
    get() = getTag(TAG_KEY_LAST_CLICK_TIME) as? Long ?: 0L

private const val TAG_KEY_LAST_CLICK_TIME = 1766613352
