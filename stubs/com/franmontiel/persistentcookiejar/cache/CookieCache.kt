// Stand-in for the com.franmontiel.persistentcookiejar library (not served by any registry): the
// in-memory cookie store of PersistentCookieJar.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

/** The cookies a jar holds in memory; its iterator may remove. */
interface CookieCache : MutableIterable<Cookie> {

    /** Adds the cookies, each one replacing a held cookie of the same name, domain and path. */
    fun addAll(cookies: Collection<Cookie>)
}
