/*
 * Exposes app settings as Kotlin properties whose reads and writes go straight to the default
 * SharedPreferences, keyed by each property's name. Each property delegates to an object from
 * SharedPreferenceDelegates, which reads the lazily opened preferences on every access. No value
 * is cached here, so renaming a property changes its storage key and orphans the old value.
 */
package com.mivabex.reimu.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object AppConfig {
    /**
     * The first read or write of any setting needs AppUtil.init to have run, or AppUtil.application
     * throws.
     */
    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(AppUtil.application)
    }

    var followSystemTheme: Boolean by SharedPreferenceDelegates.boolean()
    var currentTheme: String by SharedPreferenceDelegates.string("default")
    /**
     * This default JSON array of name/slug objects is returned only while nothing is stored under
     * the key categories.
     */
    var categories: String by SharedPreferenceDelegates.string("[{\"name\":\"\\u9996\\u9875\",\"slug\":\"home\"},{\"name\":\"\\u5b89\\u5353\",\"slug\":\"android\"},{\"name\":\"\\u6e38\\u620f\",\"slug\":\"game\"},{\"name\":\"\\u52a8\\u753b\",\"slug\":\"anime\"},{\"name\":\"\\u6f2b\\u753b\",\"slug\":\"comic\"},{\"name\":\"3D\",\"slug\":\"3d\"},{\"name\":\"\\u5408\\u96c6\",\"slug\":\"collection\"},{\"name\":\"\\u97f3\\u58f0\",\"slug\":\"music\"},{\"name\":\"\\u56fe\\u5305\",\"slug\":\"picture\"},{\"name\":\"\\u58c1\\u7eb8\",\"slug\":\"wallpaper\"},{\"name\":\"\\u4e09\\u6b21\",\"slug\":\"reality\"},{\"name\":\"\\u72ec\\u7acb\",\"slug\":\"indie\"},{\"name\":\"\\u8868\\u756a\\u63a8\\u8350\",\"slug\":\"recommend\"},{\"name\":\"\\u5fa1\\u6240\\u9650\\u5b9a\",\"slug\":\"reimuproject\"}]")
    var customSortCategories: String by SharedPreferenceDelegates.string()
    var reimuIp: String by SharedPreferenceDelegates.string("203.0.113.10")
    var reimuConfig: String by SharedPreferenceDelegates.string()
    var dbStatusInitialized: Boolean by SharedPreferenceDelegates.boolean()
    var firstUsePassword: Boolean by SharedPreferenceDelegates.boolean(true)
    var panDir: String by SharedPreferenceDelegates.string()
    var panOpenInternal: Boolean by SharedPreferenceDelegates.boolean()
    var pagingRecordIndex: Int by SharedPreferenceDelegates.int()

    private object SharedPreferenceDelegates {
        // Each factory call builds a new delegate that captures its own default, so one delegate
        // shape serves every property of that type.
        fun int(defaultValue: Int = 0) = object : ReadWriteProperty<AppConfig, Int> {
            // If the key already holds a value of another type, SharedPreferences throws
            // ClassCastException here.
            override fun getValue(thisRef: AppConfig, property: KProperty<*>) =
                preferences.getInt(property.name, defaultValue)

            // apply() writes to disk in the background but updates the in-memory map at once, so
            // an immediate read sees the new value.
            override fun setValue(thisRef: AppConfig, property: KProperty<*>, value: Int) =
                preferences.edit().putInt(property.name, value).apply()
        }

        fun boolean(defaultValue: Boolean = false) = object : ReadWriteProperty<AppConfig, Boolean> {
            override fun getValue(thisRef: AppConfig, property: KProperty<*>) =
                preferences.getBoolean(property.name, defaultValue)

            override fun setValue(thisRef: AppConfig, property: KProperty<*>, value: Boolean) =
                preferences.edit().putBoolean(property.name, value).apply()
        }

        fun string(defaultValue: String = "") = object : ReadWriteProperty<AppConfig, String> {
            // The !! rests on the non-null default and on setValue never storing a null string.
            override fun getValue(thisRef: AppConfig, property: KProperty<*>) =
                preferences.getString(property.name, defaultValue)!!

            override fun setValue(thisRef: AppConfig, property: KProperty<*>, value: String) =
                preferences.edit().putString(property.name, value).apply()
        }
    }

}
