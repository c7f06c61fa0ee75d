package com.lansano.otpublishers.headless.cmp.ui

/** The colour parsing of [ColorUtils2] under the name the vendor list uses. */
object ColorHelper {

    @JvmStatic
    fun parseColorOrDefault(defaultColor: Int, color: String?): Int = ColorUtils2.parseColorOrDefault(defaultColor, color)
}
