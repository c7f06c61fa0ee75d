package com.lansano.otpublishers.headless.Internal.Preferences

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Log.OTLogger

/**
 * The cached banner data of the active profile (OT_CMP_BANNER_DATA, where ConsentDataManager keeps it).
 * [reset] drops it after the server refused the banner request, so the stale banner is not served as a
 * fallback (and offline data, when the app gave some, can seed the profile again).
 */
internal class ConsentCachePreferences(private val context: Context) {

    fun reset() {
        // The active profile is resolved at call time, so the cache cleared is that of the profile
        // current now.
        MultiProfilePreferences.active(context).edit().remove("OT_CMP_BANNER_DATA").apply()
        OTLogger.debug("OTCMP", "Cached banner data cleared after a failed banner fetch.")
    }
}
