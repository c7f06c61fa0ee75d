/*
 * Wraps a vendor list fetch as a no-argument function; invoking it calls fetchVendorListWithProxy
 * with the captured SDK, URL and fallback flag.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK

private class VendorListFetchLambda(
    private val manager: NetworkRequestHandler,
    private val url: String,
    private val sdk: OTPublishersHeadlessSDK,
    private val hasFallback: Boolean,
) : () -> Any? {
    override fun invoke(): Any? {
        return manager.fetchVendorListWithProxy(sdk, url, hasFallback)
    }
}
