/*
 * Each helper sends one named event, some with a single string parameter.
 */
package com.mivabex.reimu.utils

import com.flurry.android.FlurryAgent

/**
 * Analytics events, sent through Flurry.
 */
object FlurryUtil {

    fun log(event: String) {
        FlurryAgent.logEvent(event)
    }

    fun saveFile(title: String?) = logWith("saveFile", "title", title)

    fun search(keyword: String) = logWith("search", "keyword", keyword)

    fun sort(name: String) = logWith("sort", "name", name)

    fun unlock() = log("unlock")

    fun visitTag(tag: String?) = logWith("visitTag", "tag", tag)

    /**
     * Flurry parameters form a string map, so a null value is sent as an empty string.
     */
    private fun logWith(event: String, key: String, value: String?) {
        FlurryAgent.logEvent(event, mapOf(key to value.orEmpty()))
    }
}
