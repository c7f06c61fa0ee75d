package com.lansano.otpublishers.headless.Internal.Log

import android.util.Log

/**
 * The SDK's logger: every message goes to [android.util.Log] with its tag and priority. The short
 * names are the levels the callers use: a = info (or the given level), c and e = error, d = debug.
 */
object OTLogger {

    @JvmStatic
    fun log(tag: String, level: Int, message: String) {
        Log.println(level, tag, message)
    }

    @JvmStatic fun log(tag: String, message: String) = log(tag, Log.INFO, message)

    @JvmStatic fun a(tag: String, message: String) = log(tag, Log.INFO, message)

    @JvmStatic fun a(tag: String, level: Int, message: String) = log(tag, level, message)

    @JvmStatic fun c(tag: String, message: String) = log(tag, Log.ERROR, message)

    @JvmStatic fun d(tag: String, message: String) = log(tag, Log.DEBUG, message)

    @JvmStatic fun e(tag: String, message: String) = log(tag, Log.ERROR, message)

    @JvmStatic fun debug(tag: String, message: String) = log(tag, Log.DEBUG, message)

    @JvmStatic fun info(tag: String, message: String) = log(tag, Log.INFO, message)

    @JvmStatic fun logMessage(tag: String, message: String) = log(tag, Log.INFO, message)

    @JvmStatic fun warn(tag: String, message: String) = log(tag, Log.WARN, message)

    @JvmStatic fun warning(tag: String, message: String) = log(tag, Log.WARN, message)

    @JvmStatic fun error(tag: String, message: String) = log(tag, Log.ERROR, message)

    @JvmStatic fun logError(tag: String, message: String) = log(tag, Log.ERROR, message)
}
