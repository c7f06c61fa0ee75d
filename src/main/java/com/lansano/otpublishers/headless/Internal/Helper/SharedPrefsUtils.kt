package com.lansano.otpublishers.headless.Internal.Helper

import android.content.SharedPreferences

/** The boolean preference reader under the name some callers use; [PreferenceHelper] holds it. */
object SharedPrefsUtils {

    @JvmStatic fun getBooleanPreference(defaultValue: Boolean, preferences: SharedPreferences, key: String) = PreferenceHelper.getBoolean(defaultValue, preferences, key)
}
