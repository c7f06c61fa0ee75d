/*
 * Decides whether an IOException is worth retrying by walking it and its cause chain. It accepts
 * socket timeouts, connection and socket failures, premature end of stream, classes with the
 * simple name ConnectTimeoutException or StreamResetException, and InterruptedIOExceptions whose
 * message mentions "timeout". Any other chain is not retryable.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException

internal object RetryPolicy {
    @JvmStatic
    fun isRetryable(error: IOException): Boolean {
        OTLogger.log("OTCMP", "in retry block")
        OTLogger.log("OTCMP", "in retry block $error")
        var current: Throwable? = error
        var depth = 0
        // The ten-level cap bounds the walk even when a cause chain loops back on itself.
        while (current != null && depth < 10) {
            when (current) {
                is SocketTimeoutException,
                is ConnectException,
                is EOFException,
                is SocketException -> return true
            }
            val simpleName = current.javaClass.simpleName
            // Matching by simple name needs no import of these classes.
            if (simpleName == "ConnectTimeoutException") return true
            if (simpleName == "StreamResetException") return true
            if (current is InterruptedIOException) {
                val message = current.message
                if (message != null && message.contains("timeout", ignoreCase = true)) return true
            }
            current = current.cause
            depth++
        }
        return false
    }

}
