// Stand-in for the com.franmontiel.persistentcookiejar library (not served by any registry): a
// CookiePersistor in a SharedPreferences file.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores each cookie as JSON in the SharedPreferences file "persistent_cookies", keyed by its name,
 * domain and path.
 */
class SharedPrefsCookiePersistor(context: Context) : CookiePersistor {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("persistent_cookies", Context.MODE_PRIVATE)

    /** Every stored cookie; entries that can't be read back are skipped. */
    override fun loadAll(): List<Cookie> =
        prefs.all.values.mapNotNull { (it as? String)?.let(::decode) }

    override fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) editor.putString(key(cookie), encode(cookie))
        editor.apply()
    }

    override fun removeAll(cookies: Collection<Cookie>) {
        if (cookies.isEmpty()) return
        val editor = prefs.edit()
        for (cookie in cookies) editor.remove(key(cookie))
        editor.apply()
    }

    private fun key(cookie: Cookie) = "${cookie.name}|${cookie.domain}|${cookie.path}"

    private fun encode(cookie: Cookie): String = JSONObject()
        .put("name", cookie.name)
        .put("value", cookie.value)
        .put("expiresAt", cookie.expiresAt)
        .put("domain", cookie.domain)
        .put("path", cookie.path)
        .put("secure", cookie.secure)
        .put("httpOnly", cookie.httpOnly)
        .put("hostOnly", cookie.hostOnly)
        .toString()

    private fun decode(json: String): Cookie? = try {
        val o = JSONObject(json)
        val builder = Cookie.Builder()
            .name(o.getString("name"))
            .value(o.getString("value"))
            .expiresAt(o.getLong("expiresAt"))
            .path(o.getString("path"))
        val domain = o.getString("domain")
        if (o.getBoolean("hostOnly")) builder.hostOnlyDomain(domain) else builder.domain(domain)
        if (o.getBoolean("secure")) builder.secure()
        if (o.getBoolean("httpOnly")) builder.httpOnly()
        builder.build()
    } catch (e: JSONException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
