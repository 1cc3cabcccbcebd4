/*
 * Builds one shared OkHttp client and a Retrofit ApiService on top of it. The client is created on
 * first demand in provideOkHttpClient and cached in client. service is lazy, so its first read
 * runs createService, which pulls in that same client. Every request goes through a persistent
 * cookie jar, HttpDns and an interceptor that sets User-Agent. When proxying is enabled and a
 * config is loaded at build time, matching hosts are routed through an authenticated SOCKS proxy.
 */
package com.mivabex.reimu.repo.remote

import android.webkit.WebSettings
import com.mivabex.reimu.ext.debug
import com.mivabex.reimu.utils.AppHolder
import com.mivabex.reimu.utils.AppUtil
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import java.io.IOException
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object NetClient {

    // 缓存okHttp请求
    private var client: OkHttpClient? = null

    // 获取Api服务
    val service: ApiService by lazy { createService(ApiService::class.java) }

    // 创建OkHttpClient
    @Synchronized
    fun provideOkHttpClient(): OkHttpClient {
        // @Synchronized plus this null check make sure only one client is ever built, and every
        // later call returns the cached one.
        if (client == null) {
            client = OkHttpClient.Builder().apply {
                cookieJar(cookieJar)
                dns(HttpDns())
                addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        // header() replaces any User-Agent already on the request, and
                        // getUserAgent is called again for every request.
                        val request = chain.request().newBuilder().
                            header("User-Agent", getUserAgent()).build()
                        return chain.proceed(request)
                    }
                })
                // These flags are read only when the client is first built, so turning useProxy on
                // later has no effect on the cached client.
                if (AppHolder.useProxy && AppHolder.reimuConfig != null) {

                    // Authenticator.setDefault is process-wide in java.net, so these credentials
                    // answer every password prompt in the app, including the SOCKS proxy's.
                    Authenticator.setDefault(object : Authenticator() {
                        override fun getPasswordAuthentication(): PasswordAuthentication {
                            return PasswordAuthentication(
                                "reimu",
                                "PROXY_PASSWORD".toCharArray()
                            )
                        }
                    })
                    proxySelector(object : ProxySelector() {
                        override fun select(uri: URI?): List<Proxy> {
                            // Only hosts containing "reimu" get the SOCKS proxy, whose address and
                            // port come from reimuConfig; every other host gets an empty list.
                            return if (uri!!.host.contains("reimu")) {
                                mutableListOf(
                                    Proxy(
                                        Proxy.Type.SOCKS, InetSocketAddress(
                                            AppHolder.reimuConfig!!.result.proxyAddress,
                                            AppHolder.reimuConfig!!.result.proxyPort
                                        )
                                    )
                                )
                            } else {
                                mutableListOf()
                            }
                        }

                        // A failed proxy connection is only logged here.
                        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
                            debug("fail to proxy ${uri?.toString()}")
                        }
                    })
                }
            }.build()
        }
        return client!!
    }

    // 初始化ApiService
    private fun <T> createService(service: Class<T>): T {
        val retrofit = Retrofit.Builder().apply {
            baseUrl("https://blog.reimu.net/")
            client(provideOkHttpClient())
            // Retrofit asks converter factories in order, so scalars goes first and keeps String
            // bodies raw, while Gson, which accepts any type, handles the rest.
            addConverterFactory(ScalarsConverterFactory.create())
            addConverterFactory(GsonConverterFactory.create())
        }.build()
        return retrofit.create(service)
    }

    // 获取用户代理，非可打印ASCII字符转义为 \uXXXX
    private fun getUserAgent(): String {
        val originalUA = WebSettings.getDefaultUserAgent(AppUtil.application)
        val sb = StringBuilder()
        var i = 0
        val length = originalUA.length
        while (i < length) {
            val c = originalUA[i]
            if (c > '\u001f' && c < '\u007f') {
                sb.append(c)
            } else {
                sb.append(String.format("\\u%04x", c.toInt()))
            }
            ++i
        }
        return sb.toString()
    }

    // cookie持久化
    private val cookieJar: PersistentCookieJar by lazy {
        // Cookies are cached in memory and persisted in SharedPreferences, so they survive app
        // restarts.
        PersistentCookieJar(
            SetCookieCache(),
            SharedPrefsCookiePersistor(AppUtil.application)
        )
    }
}
