package com.lansano.otpublishers.headless.cmp.api

/** The success check of the synchronous consent log (see [HttpStatusChecks]). */
internal object ResponseCodeHelper {

    fun isSuccessful(code: Int): Boolean = HttpStatusChecks.isSuccess(code)
}
