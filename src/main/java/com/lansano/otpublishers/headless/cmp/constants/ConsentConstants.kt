package com.lansano.otpublishers.headless.cmp.constants

import com.lansano.otpublishers.headless.Internal.Log.OTLogger

/** Checks shared by the consent-log code. */
object ConsentConstants {

    /** Logs [message] as an error when [value] is null. */
    @JvmStatic
    fun logNullCheck(value: Any?, message: String) {
        // This only logs, and the caller goes on with the null value.
        if (value == null) {
            OTLogger.error("OTCMP", message)
        }
    }
}
