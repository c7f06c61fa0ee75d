package com.lansano.otpublishers.headless.Internal.Helper

import com.lansano.otpublishers.headless.Internal.Log.OTLogger

/** Logs a caught exception: the caller's message followed by the exception's own. */
object ErrorLogHelper {

    @JvmStatic
    fun logError(e: Exception, message: StringBuilder, level: Int, tag: String) {
        // append changes the caller's builder. A null exception message appends "null".
        OTLogger.log(tag, level, message.append(e.message).toString())
    }
}
