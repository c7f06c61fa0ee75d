package com.lansano.otpublishers.headless.cmp.api

/**
 * Builds the "VL API" client from a fresh retry-client builder each time it runs.
 */
private class VlApiLazyInit(private val manager: NetworkRequestHandler) : () -> Any? {
    override fun invoke(): Any? {
        return manager.createApiFor(NetworkRequestHandler.ApiClientHelper.newRetryClientBuilder(), "VL API")
    }
}
