package com.lansano.otpublishers.headless.Internal.Helper

/** The message-and-value logger under the name the consent code uses; [LogHelper] holds it. */
object ConsentLogHelper {

    @JvmStatic fun log(message: String, level: Int, value: String?, tag: String) = LogHelper.log(message, level, value, tag)
}
