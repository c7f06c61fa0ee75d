package com.lansano.otpublishers.headless.Public

import com.lansano.otpublishers.headless.Public.Response.OTResponse

/** The app's callback for the SDK's asynchronous work: one of the two is called with the result. */
interface OTCallback {

    /**
     * Neither method has a default, so every implementation must handle both outcomes.
     */
    fun onSuccess(response: OTResponse)

    fun onFailure(response: OTResponse)
}
