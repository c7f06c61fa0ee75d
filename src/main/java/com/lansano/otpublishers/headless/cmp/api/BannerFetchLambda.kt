package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK

/**
 * The name says banner, but the call fetches the preference center through the proxy.
 */
private class BannerFetchLambda(
    private val manager: NetworkRequestHandler,
    private val fetchType: String,
    private val sdk: OTPublishersHeadlessSDK,
    private val forceRefresh: Boolean,
) : () -> Any? {
    override fun invoke(): Any? {
        return manager.fetchPreferenceCenterWithProxy(sdk, fetchType, forceRefresh)
    }
}
