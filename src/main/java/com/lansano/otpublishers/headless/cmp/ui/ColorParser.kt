package com.lansano.otpublishers.headless.cmp.ui

import android.graphics.Color

/** Turns the colour strings of the screen data ("#RRGGBB", "#AARRGGBB", colour names) into colours. */
object ColorParser {

    /** [color] as a colour, [defaultColor] when it is null, empty or not a colour. */
    @JvmStatic
    fun parseColorOrDefault(defaultColor: Int, color: String?): Int {
        // Null and empty are caught first, so parseColor only ever sees a real string.
        if (color.isNullOrEmpty()) return defaultColor
        return try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            defaultColor
        }
    }

    /** [color] as a colour, black when it is not one. */
    @JvmStatic
    fun parseColor(color: String?): Int = parseColorOrDefault(Color.BLACK, color)
}
