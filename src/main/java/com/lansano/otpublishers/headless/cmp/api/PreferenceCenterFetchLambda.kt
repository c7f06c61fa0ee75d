/*
 * Defers a preference center fetch: invoking it calls fetchPreferenceCenterWithProxy with the
 * captured SDK, URL and fallback flag and returns that result unchanged.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK

private class PreferenceCenterFetchLambda(
    private val manager: NetworkRequestHandler,
    private val url: String,
    private val sdk: OTPublishersHeadlessSDK,
    private val hasFallback: Boolean,
) : () -> Any? {
    override fun invoke(): Any? {
        return manager.fetchPreferenceCenterWithProxy(sdk, url, hasFallback)
    }
}
