package com.lansano.otpublishers.headless.Internal

/** The text flag check under the name some callers use; [BooleanHelper] holds it. */
object BooleanUtils {

    @JvmStatic fun isTrue(value: String?): Boolean = BooleanHelper.isTrue(value)
}
