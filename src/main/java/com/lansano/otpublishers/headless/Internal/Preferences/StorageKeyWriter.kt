package com.lansano.otpublishers.headless.Internal.Preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Writes the IAB storage keys (IABTCF_*, IABGPP_*) the server sends into the app's default
 * SharedPreferences, where IAB-aware vendor SDKs read them. Booleans are stored as 1/0.
 */
internal class StorageKeyWriter(context: Context) {

    /**
     * This is the default file of the context given at construction. setup() points it at another
     * context's file.
     */
    private var preferences: SharedPreferences = defaultPreferences(context)

    /** Points the writer at the default preferences of [context]. */
    fun setup(context: Context) {
        preferences = defaultPreferences(context)
    }

    /**
     * Each write is its own apply(). There is no batching across keys.
     */
    fun writeInt(value: Int, key: String) {
        preferences.edit().putInt(key, value).apply()
    }

    fun writeString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    @Suppress("DEPRECATION")
    private fun defaultPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}
