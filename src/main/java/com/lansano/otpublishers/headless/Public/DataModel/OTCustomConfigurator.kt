package com.lansano.otpublishers.headless.Public.DataModel

import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's network settings. A proxy URL set for a kind of [OTProxyType] is requested instead of the
 * SDK's own URL for that kind. A base URL, when set, replaces the scheme and host (and port) of the SDK's
 * fixed server endpoints (consent log, UC purposes, the client base URL); the path is kept.
 */
object OTCustomConfigurator {

    /**
     * URLs are keyed by class, so every instance of one proxy kind shares one URL.
     */
    private val proxyUrls = ConcurrentHashMap<Class<out OTProxyType>, String>()

    @Volatile
    private var baseUrl: String? = null

    /**
     * Sets the proxy URL for the requests of [proxyType], e.g. `OTProxyType.BannerData::class.java`;
     * null or "" removes it.
     */
    @JvmStatic
    fun setProxyDomainURLString(proxyType: Class<out OTProxyType>, proxyUrl: String?) {
        if (proxyUrl.isNullOrEmpty()) proxyUrls.remove(proxyType) else proxyUrls[proxyType] = proxyUrl
    }

    /** The proxy URL set for the kind of [proxyType], or null when the app set none. */
    @JvmStatic
    fun getProxyDomainURLString(proxyType: OTProxyType): String? = proxyUrls[proxyType.javaClass]

    /** Sets the base URL ("scheme://host[:port]") of the SDK's server endpoints; null or "" removes it. */
    @JvmStatic
    fun setBaseUrl(url: String?) {
        // Trailing slashes are trimmed so that joining with the path, which starts with "/", gives
        // no double slash. A value made only of slashes removes the base URL.
        baseUrl = url?.trimEnd('/')?.ifEmpty { null }
    }

    /** [url] with its scheme and host replaced by the base URL when one is set, else [url] itself. */
    @JvmStatic
    fun applyBaseUrl(url: String): String {
        val base = baseUrl ?: return url
        return base + URL(url).file
    }
}
