package com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils

import android.content.Context

/** Picks the colours of the phone lists for [displayMode] (11 dark, else light). */
class DataConfigUtils(context: Context, private val displayMode: Int) {

    /** [color] when set, else the preference-center data's [pcColor], else the display mode's default. */
    fun getColor(color: String?, pcColor: String?, lightDefault: String, darkDefault: String): String? = when {
        // An empty string counts as unset and falls through to the next source.
        !color.isNullOrEmpty() -> color
        !pcColor.isNullOrEmpty() -> pcColor
        displayMode == 11 -> darkDefault
        else -> lightDefault
    }
}
