package com.lansano.otpublishers.headless.Internal.Helper

import android.content.Context
import android.content.SharedPreferences
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import org.json.JSONException
import org.json.JSONObject

/** A stored location: country code and region (state) code. */
internal data class GeolocationModel(val country: String, val state: String?)

/**
 * Keeps locations in numbered slots of the CMP default preferences ("OT_CMP_GEOLOCATION_<slot>",
 * JSON {country, state}): slot 2 is the location the server last reported, slot 3 the location
 * where consent was last given.
 */
internal class GeolocationStorage(context: Context) {

    /**
     * The name joins the factory's prefix to give "...preference.OT_CMP_DEFAULT_USER".
     */
    private val preferences: SharedPreferences = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").preferences

    /** The location saved in [slot], or null when none is saved. */
    fun getLocation(slot: Int): GeolocationModel? {
        val stored = preferences.getString(KEY_PREFIX + slot, "")
        if (stored.isNullOrEmpty()) return null
        return try {
            val json = JSONObject(stored)
            // An empty state reads as null. This matches saveLocation, which stores a null state
            // as "".
            GeolocationModel(json.optString("country"), json.optString("state").ifEmpty { null })
        } catch (e: JSONException) {
            // Unreadable text is logged and treated like no saved location.
            OTLogger.error("GLDataHandler", "Error reading saved location of slot $slot: ${e.message}")
            null
        }
    }

    /** Saves [country] and [state] in [slot] and returns the saved location. */
    fun saveLocation(country: String, slot: Int, state: String?): GeolocationModel? {
        val json = JSONObject().put("country", country).put("state", state ?: "")
        preferences.edit().putString(KEY_PREFIX + slot, json.toString()).apply()
        // The returned model is built from the arguments, not read back. An empty state gives
        // null.
        return GeolocationModel(country, state?.ifEmpty { null })
    }

    /** Whether the server's current location (slot 2) differs from [previous]. */
    fun hasLocationChanged(previous: GeolocationModel?): Boolean {
        val current = getLocation(2)
        // Null on both sides counts as unchanged. A missing slot 2 with a non-null previous counts
        // as changed. For example, CA/null against CA/null gives false.
        return current?.country != previous?.country || current?.state != previous?.state
    }

    private companion object {
        const val KEY_PREFIX = "OT_CMP_GEOLOCATION_"
    }
}
