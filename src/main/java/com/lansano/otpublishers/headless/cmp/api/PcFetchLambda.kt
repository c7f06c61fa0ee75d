package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK

/**
 * The name says PC, but the call fetches the vendor list through the proxy.
 */
private class PcFetchLambda(
    private val manager: NetworkRequestHandler,
    private val fetchType: String,
    private val sdk: OTPublishersHeadlessSDK,
    private val forceRefresh: Boolean,
) : () -> Any? {
    override fun invoke(): Any? {
        return manager.fetchVendorListWithProxy(sdk, fetchType, forceRefresh)
    }
}
