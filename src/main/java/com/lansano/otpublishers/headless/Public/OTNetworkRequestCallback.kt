package com.lansano.otpublishers.headless.Public

/** Told whether a network request (e.g. a consent log sent through a proxy) succeeded. */
fun interface OTNetworkRequestCallback {

    fun onNetworkRequestResult(isSuccess: Boolean)

    /**
     * Forwards to the one abstract method, so a single lambda serves both names.
     */
    fun onCompletion(isSuccess: Boolean) = onNetworkRequestResult(isSuccess)
}
