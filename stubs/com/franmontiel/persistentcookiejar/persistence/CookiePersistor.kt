// Stand-in for the com.franmontiel.persistentcookiejar library (not served by any registry): the
// lasting cookie store of PersistentCookieJar.
package com.franmontiel.persistentcookiejar.persistence

import okhttp3.Cookie

/** Keeps cookies across app restarts, one per name, domain and path. */
interface CookiePersistor {
    fun loadAll(): List<Cookie>

    fun saveAll(cookies: Collection<Cookie>)

    fun removeAll(cookies: Collection<Cookie>)
}
