package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK

/**
 * Despite the name, this fetches the banner through the proxy.
 */
internal class DelegatingFetchLambda(
    private val manager: NetworkRequestHandler,
    private val fetchType: String,
    private val sdk: OTPublishersHeadlessSDK,
    private val forceRefresh: Boolean,
) : () -> Any? {
    override fun invoke(): Any? {
        return manager.fetchBannerWithProxy(sdk, fetchType, forceRefresh)
    }
}
