// Stand-in for the com.franmontiel.persistentcookiejar library (not served by any registry): an
// in-memory CookieCache.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

/** Holds one cookie per name, domain and path; the newest one added wins. */
class SetCookieCache : CookieCache {
    private val cookies = LinkedHashMap<Triple<String, String, String>, Cookie>()

    override fun addAll(cookies: Collection<Cookie>) {
        for (cookie in cookies) {
            val key = Triple(cookie.name, cookie.domain, cookie.path)
            this.cookies.remove(key)
            this.cookies[key] = cookie
        }
    }

    override fun iterator(): MutableIterator<Cookie> = cookies.values.iterator()
}
