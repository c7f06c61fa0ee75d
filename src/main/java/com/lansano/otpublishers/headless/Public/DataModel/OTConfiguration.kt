package com.lansano.otpublishers.headless.Public.DataModel

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * The app's settings for the consent screens: its own typefaces by font name (used where the screen data
 * names a custom font), whether the vendor list shows its Confirm My Choices button, and the logo shown
 * when the preference center's logo cannot be loaded (offline).
 */
class OTConfiguration {

    /** The app's typefaces by the font names the screen data uses. */
    val otTypeFaceMap: MutableMap<String, Typeface> = HashMap()

    /**
     * Defaults to true: the Confirm My Choices button is shown unless the app turns it off.
     */
    var isShowConfirmMyChoice: Boolean = true

    /**
     * Null means the app gave no fallback logo.
     */
    var pcLogo: Drawable? = null

    /** The app's typeface for [fontName], null when it gave none. */
    fun getOtTypeFaceMap(fontName: String?): Typeface? = fontName?.let { otTypeFaceMap[it] }
}
