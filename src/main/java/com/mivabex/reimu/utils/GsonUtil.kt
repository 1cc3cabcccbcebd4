/*
 * One shared Gson instance converts JSON to and from objects.
 */
package com.mivabex.reimu.utils

import com.google.gson.Gson
import java.lang.reflect.Type

object GsonUtil {
    private val gson = Gson()

    fun <T> fromJson(json: String, clz: Class<T>): T = gson.fromJson(json, clz)

    /**
     * Overload for generic types that a Class cannot express.
     */
    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)

    fun toJson(any: Any?): String = gson.toJson(any)
}
