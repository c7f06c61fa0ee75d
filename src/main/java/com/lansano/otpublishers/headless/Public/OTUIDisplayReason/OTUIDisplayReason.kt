package com.lansano.otpublishers.headless.Public.OTUIDisplayReason

/**
 * Why the consent UI is (or is not) shown: the code and reason the server gives in appConfig
 * (bannerReasonCode / bannerReason), or -1 with an error message when no data is stored.
 */
class OTUIDisplayReason(val responseCode: Int, val responseMessage: String) {

    companion object {
        /** The message of a display reason the SDK itself gives: 210, the preference center opened by the user. */
        @JvmStatic
        fun getResponseMessage(responseCode: Int): String = when (responseCode) {
            // 210 is the only code with a message here; every other code gives "".
            210 -> "The preference center is shown because the user asked for it."
            else -> ""
        }
    }
}
