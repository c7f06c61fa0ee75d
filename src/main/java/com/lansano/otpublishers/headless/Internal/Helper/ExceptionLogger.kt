package com.lansano.otpublishers.headless.Internal.Helper

/** The exception logger under the name some callers use; [ErrorLogHelper] holds it. */
object ExceptionLogger {

    @JvmStatic fun log(e: Exception, message: StringBuilder, level: Int, tag: String) = ErrorLogHelper.logError(e, message, level, tag)
}
