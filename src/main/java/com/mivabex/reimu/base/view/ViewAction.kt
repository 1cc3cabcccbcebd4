/*
 * Carries an Int action code plus an optional Bundle of extras, filled by chained with calls that
 * each mutate this instance and return it. Typed overloads go through one generic helper, while
 * Parcelable lists use their own setter.
 */
package com.mivabex.reimu.base.view

import android.os.Bundle
import android.os.Parcelable

data class ViewAction(
    val value: Int,
    var extra: Bundle? = null
) {
    companion object {
        fun start(action: Int): ViewAction = ViewAction(action)
    }

    fun with(extra: Bundle): ViewAction {
        // Without a Bundle yet, the given one is kept itself, so later with calls write into the
        // caller's Bundle; otherwise its entries are copied in, replacing equal keys.
        if (this.extra == null) this.extra = extra
        else this.extra?.putAll(extra)
        return this
    }

    fun with(key: String, value: String) = with(key, value, "")
    fun with(key: String, value: Double) = with(key, value, 0.0)
    fun with(key: String, value: Float) = with(key, value, 0f)
    fun with(key: String, value: Int) = with(key, value, 0)
    fun with(key: String, value: Long) = with(key, value, 0L)
    fun with(key: String, value: Boolean) = with(key, value, false)
    /**
     * Passing the value as its own default lets the helper's Parcelable branch match it.
     */
    fun with(key: String, value: Parcelable) = with(key, value, value)
    fun with(key: String, value: ArrayList<out Parcelable>): ViewAction {
        if (this.extra == null) extra = Bundle()
        extra?.putParcelableArrayList(key, value)
        return this
    }

    // The runtime type of defaultValue selects the Bundle setter; a null default stores nothing.
    private fun <T> with(key: String, value: T, defaultValue: T? = null): ViewAction {
        // A Bundle is made even when nothing ends up stored.
        if (extra == null) extra = Bundle()
        defaultValue?.let {
            extra?.run {
                when (it) {
                    is Double -> this.putDouble(key, value as Double)
                    is Float -> this.putFloat(key, value as Float)
                    is Int -> this.putInt(key, value as Int)
                    is Long -> this.putLong(key, value as Long)
                    is String -> this.putString(key, value as String)
                    is Boolean -> this.putBoolean(key, value as Boolean)
                    is Parcelable -> this.putParcelable(key, value as Parcelable)
                    else -> {}
                }
            }
        }
        return this
    }
}
