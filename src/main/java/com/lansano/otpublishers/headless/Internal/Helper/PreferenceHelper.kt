package com.lansano.otpublishers.headless.Internal.Helper

import android.content.SharedPreferences

/**
 * Reads a boolean flag from preferences. A flag may have been stored as a boolean or as its text
 * ("true"/"false"); a missing key gives [defaultValue].
 */
object PreferenceHelper {

    @JvmStatic
    fun getBoolean(defaultValue: Boolean, preferences: SharedPreferences, key: String): Boolean =
        when (val value = preferences.all[key]) {
            is Boolean -> value
            is String -> value.toBoolean()
            else -> defaultValue
        }
}
