package com.lansano.otpublishers.headless.cmp.ui.uiproperty

import com.lansano.otpublishers.headless.Internal.StringUtils

/** Picks a colour of the stored UI data for the display mode: 11 is dark, any other mode light. */
object ColorHelper {

    /** The dark colour in dark mode when the data has one, else the light colour. */
    @JvmStatic
    fun getColorForMode(color: String, uiMode: Int, colorDark: String): String =
        if (uiMode == 11 && !StringUtils.isNullOrEmpty(colorDark)) colorDark else color
}
