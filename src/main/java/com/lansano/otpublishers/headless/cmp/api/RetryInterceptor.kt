/*
 * OkHttp interceptor that repeats a request after a retryable IOException, immediately and with no
 * delay, up to three extra times. After four failed attempts it throws MaxRetriesException.
 * Cancelled calls and non-retryable errors are rethrown at once, and any response that does arrive
 * is returned whatever its status.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class RetryInterceptor() : Interceptor {

    private val maxRetries = 3

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var attempt = 0

        while (true) {
            try {
                val response = chain.proceed(request)
                return response
            } catch (e: IOException) {
                // Cancellation is checked first, so a call cancelled by the SDK is never retried
                // even if its error type would qualify.
                if (chain.call().isCanceled()) {
                    OTLogger.debug("OTCMPRetry", "Request cancelled by the SDK, not retrying : ${request.url}")
                    throw e
                }
                val retryable = RetryPolicy.isRetryable(e)
                if (!retryable) {
                    throw e
                }
                // Example: attempts 0 through 2 fail and raise the count to 3; the fourth failure
                // lands here with attempt == 3 and throws with 4 attempts.
                if (attempt < maxRetries) {
                    attempt++
                    OTLogger.debug("OTCMPRetry", "Request failed (${e.javaClass.simpleName}), retry attempt $attempt of $maxRetries : ${request.url}")
                } else {
                    val totalAttempts = maxRetries + 1
                    OTLogger.error("OTCMPRetry", "Max retries reached after $totalAttempts attempts, request failed : ${request.url}")
                    throw MaxRetriesException(totalAttempts, e)
                }
            }
        }
    }
}
