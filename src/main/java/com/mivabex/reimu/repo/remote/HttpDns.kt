/*
 * An OkHttp resolver that pins reimu.net subdomains to AppConfig.reimuIp and leaves other hosts to
 * the system DNS.
 */
package com.mivabex.reimu.repo.remote

import com.mivabex.reimu.utils.AppConfig
import java.net.InetAddress
import okhttp3.Dns

/**
 * Reimu站点的域名使用这个dns，其它域名保留系统dns
 */
class HttpDns : Dns {
    override fun lookup(hostname: String): MutableList<InetAddress> {
        // 匹配 xxx.reimu.net 形式的域名
        return if (Regex(""".+\.reimu\.net""").containsMatchIn(hostname)) {
            // A bare "reimu.net" never reaches here, because the pattern needs a character before
            // the dot.
            InetAddress.getAllByName(AppConfig.reimuIp).toMutableList() // 切换dns
        } else {
            Dns.SYSTEM.lookup(hostname).toMutableList()
        }
    }
}
