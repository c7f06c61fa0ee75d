package com.lansano.otpublishers.headless.Internal.Helper

import android.content.Context

import androidx.annotation.NonNull

import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory

/**
 * Helper class for checking if the current SDK is under RTL
 */
object RtlHelper {

    /**
     * This method returns the status of RTL
     *
     * @param context Context used to read the CMP preferences
     * @return Returns the current status of RTL
     */
    @JvmStatic
    fun isRtlEnabled(@NonNull context: Context) : Boolean {
        // Always reads the CMP default user file, whatever the CMP flag and active profile are.
        val sdkPreferences = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").getPreferences()
        // RTL is off unless the flag has been stored as true.
        return sdkPreferences.getBoolean("OT_CMP_USE_RTL", false)
    }
}
