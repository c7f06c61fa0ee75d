package com.lansano.otpublishers.headless.Internal.Helper

import com.lansano.otpublishers.headless.Internal.Log.OTLogger

/** Logs a message followed by the value it describes. */
object LogHelper {

    @JvmStatic
    fun log(message: String, level: Int, value: String?, tag: String) {
        // No separator is added: "count: " with "3" logs "count: 3". A null value logs "null".
        OTLogger.log(tag, level, message + value)
    }
}
