// Stand-in for the com.franmontiel.persistentcookiejar library (not served by any registry): an
// OkHttp CookieJar whose lasting cookies survive app restarts.
package com.franmontiel.persistentcookiejar

import com.franmontiel.persistentcookiejar.cache.CookieCache
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Serves requests from [cache] and writes persistent (non-session) cookies through to [persistor].
 * Starts with the persistor's unexpired cookies; expired ones are dropped from both stores.
 */
class PersistentCookieJar(
    private val cache: CookieCache,
    private val persistor: CookiePersistor
) : CookieJar {

    init {
        val (expired, alive) = persistor.loadAll().partition { it.isExpired() }
        persistor.removeAll(expired)
        cache.addAll(alive)
    }

    /**
     * A session cookie that replaces a persistent one also removes the stored one. A cookie that
     * arrives already expired (a server deleting it) replaces the old one and is dropped on the
     * next request.
     */
    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        val (persistent, session) = cookies.partition { it.persistent }
        persistor.saveAll(persistent)
        // Only this stub removes stored copies for session cookies; the library's jar just saves
        // the persistent ones.
        persistor.removeAll(session)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val expired = mutableListOf<Cookie>()
        val matching = mutableListOf<Cookie>()
        val iterator = cache.iterator()
        while (iterator.hasNext()) {
            val cookie = iterator.next()
            if (cookie.isExpired()) {
                iterator.remove()
                expired += cookie
            } else if (cookie.matches(url)) {
                matching += cookie
            }
        }
        persistor.removeAll(expired)
        return matching
    }

    private fun Cookie.isExpired() = expiresAt < System.currentTimeMillis()
}
