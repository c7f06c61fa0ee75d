package com.lansano.otpublishers.headless.cmp.ui

/** The colour parsing of [ColorUtils2] under the name the TV group list uses. */
object ColorUtils {

    @JvmStatic
    fun colorOrDefault(defaultColor: Int, color: String?): Int = ColorUtils2.parseColorOrDefault(defaultColor, color)
}
