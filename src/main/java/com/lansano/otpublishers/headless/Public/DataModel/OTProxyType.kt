package com.lansano.otpublishers.headless.Public.DataModel

import java.net.URL

/**
 * The kinds of request an app can send through its own proxy (see [OTCustomConfigurator]), each carrying
 * the URL the SDK would request without a proxy.
 */
sealed class OTProxyType(val url: URL) {
    /** The consent-log POST. */
    class LogConsent(url: URL) : OTProxyType(url)

    /** The banner data GET. */
    class BannerData(url: URL) : OTProxyType(url)

    /** The preference-center data GET. */
    class PreferenceCenterData(url: URL) : OTProxyType(url)

    /** The vendor-list data GET. */
    class VendorData(url: URL) : OTProxyType(url)

    /** The banner's logo image. */
    class BannerLogo(url: URL) : OTProxyType(url)

    /** The preference center's logo image. */
    class PCLogo(url: URL) : OTProxyType(url)
}
