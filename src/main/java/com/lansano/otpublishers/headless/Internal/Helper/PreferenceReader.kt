package com.lansano.otpublishers.headless.Internal.Helper

import android.content.SharedPreferences

/**
 * Class to read preferences data from the shared preferences
 */
object PreferenceReader {
    /**
     * Reads a string from the primary preferences. Both preferences must be non-null, or a
     * NullPointerException is thrown.
     */
    @JvmStatic
    fun getPreferenceString(
        primaryPreferences: SharedPreferences?,
        key: String,
        defaultValue: String?,
        alternativePreferences: SharedPreferences?
    ): String? {
        val string = primaryPreferences!!.getString(key, defaultValue)
        // The alternative preferences are only required to be present, not read
        alternativePreferences!!
        return string
    }
}
