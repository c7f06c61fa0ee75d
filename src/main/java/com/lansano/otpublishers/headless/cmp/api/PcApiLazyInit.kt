package com.lansano.otpublishers.headless.cmp.api

/**
 * Builds the "PC API" client from a fresh retry-client builder each time it runs.
 */
private class PcApiLazyInit(private val manager: NetworkRequestHandler) : () -> Any? {
    override fun invoke(): Any? {
        return manager.createApiFor(NetworkRequestHandler.ApiClientHelper.newRetryClientBuilder(), "PC API")
    }
}
