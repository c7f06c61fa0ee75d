package com.lansano.otpublishers.headless.Public.Response

/** The result handed to an [com.lansano.otpublishers.headless.Public.OTCallback]: "OTSuccess" or "OTError", a code, a message and any data. */
data class OTResponse(
    val responseType: String,
    val responseCode: Int,
    val responseMessage: String,
    val responseData: String?
)
