package com.lansano.otpublishers.headless.Public.OTUIDisplayReason

/**
 * Why the consent UI is (or is not) shown: the code and reason the server gives in appConfig
 * (bannerReasonCode / bannerReason), or -1 with an error message when no data is stored.
 */
class OTUIDisplayReason(val responseCode: Int, val responseMessage: String)
