/*
 * Routes every SDK message to Android's log through one method; the shorthand methods only pick
 * the priority, and the one without a level logs at INFO.
 */
package com.lansano.otpublishers.headless.Internal.Log

import android.util.Log

/**
 * The SDK's logger: every message goes to [android.util.Log] with its tag and priority.
 */
object OTLogger {

    @JvmStatic
    fun log(tag: String, level: Int, message: String) {
        // Log.println takes the priority first, then the tag.
        Log.println(level, tag, message)
    }

    @JvmStatic fun log(tag: String, message: String) = log(tag, Log.INFO, message)

    @JvmStatic fun debug(tag: String, message: String) = log(tag, Log.DEBUG, message)

    @JvmStatic fun info(tag: String, message: String) = log(tag, Log.INFO, message)

    @JvmStatic fun warn(tag: String, message: String) = log(tag, Log.WARN, message)

    @JvmStatic fun error(tag: String, message: String) = log(tag, Log.ERROR, message)
}
