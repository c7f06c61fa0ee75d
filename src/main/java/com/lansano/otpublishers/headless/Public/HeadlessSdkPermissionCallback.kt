package com.lansano.otpublishers.headless.Public

import com.lansano.otpublishers.headless.Public.Response.OTResponse

/**
 * Used to forward the success and failure results of Headless SDK to the wrapped callback.
 */
internal class HeadlessSdkPermissionCallback(private val callback: OTCallback) : OTCallback {

    override fun onSuccess(response: OTResponse) {
        // Results are forwarded on the calling thread with no handler hop, unlike the posting
        // variant.
        callback.onSuccess(response)
    }

    override fun onFailure(response: OTResponse) {
        callback.onFailure(response)
    }

}
