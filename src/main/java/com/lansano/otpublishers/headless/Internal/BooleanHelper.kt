package com.lansano.otpublishers.headless.Internal

/** Reads the SDK's boolean flags, which are stored as text. */
object BooleanHelper {

    /** True only for "true", in any case. */
    @JvmStatic
    fun isTrue(value: String?): Boolean = value.toBoolean()
}
