package com.lansano.otpublishers.headless.Public

import android.os.Handler

import com.lansano.otpublishers.headless.Public.Response.OTResponse

/**
 * Used to handle the success and failure results by posting all the callbacks from Headless SDK to the given handler.
 */
internal class HeadlessSdkCallback(private val handler: Handler, private val callback: OTCallback) : OTCallback {

    override fun onSuccess(response: OTResponse) {
        // Both results are posted rather than called directly, so the wrapped callback runs on the
        // handler's thread, after this method has returned.
        handler.post { callback.onSuccess(response) }
    }

    override fun onFailure(response: OTResponse) {
        handler.post { callback.onFailure(response) }
    }

}
