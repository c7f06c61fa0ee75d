package com.lansano.otpublishers.headless.cmp.api

/** How the consent-log code sorts HTTP status codes. */
internal object HttpStatusChecks {

    /** 2xx. */
    fun isSuccess(code: Int): Boolean = code in 200..299

    /** Worth sending again later: request timeout (408), too many requests (429) and server errors (5xx). */
    fun isRetryable(code: Int): Boolean = code == 408 || code == 429 || code in 500..599

    /** A client error (4xx) that sending the same request again cannot fix. */
    fun isPermanentError(code: Int): Boolean = code in 400..499 && !isRetryable(code)
}
