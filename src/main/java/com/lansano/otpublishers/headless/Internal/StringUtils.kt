package com.lansano.otpublishers.headless.Internal

/** String checks shared by the SDK. */
object StringUtils {

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value == null || value.isEmpty()

    @JvmStatic fun isEmpty(value: String?): Boolean = isNullOrEmpty(value)
}
