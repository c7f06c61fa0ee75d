package com.lansano.otpublishers.headless.gpp

import android.content.Context
import android.preference.PreferenceManager

/**
 * The GPP (Global Privacy Platform) keys the device holds in the app's default preferences, where
 * IAB strings are kept, with the type each is stored as: [INT] or [STRING].
 */
class GppSettings(context: Context) {

    @JvmField
    val keyTypes: HashMap<String, Int> = HashMap()

    init {
        @Suppress("DEPRECATION")
        for ((key, value) in PreferenceManager.getDefaultSharedPreferences(context).all) {
            // Only GPP keys are recorded; other keys in the same file are ignored.
            if (!key.startsWith("IABGPP_")) continue
            // Values of other types (booleans, longs, floats, sets) get no entry.
            when (value) {
                is Int -> keyTypes[key] = INT
                is String -> keyTypes[key] = STRING
            }
        }
    }

    companion object {
        const val INT = 10
        const val STRING = 30
    }
}
