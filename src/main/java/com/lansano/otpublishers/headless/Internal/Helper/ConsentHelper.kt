package com.lansano.otpublishers.headless.Internal.Helper

import android.content.Context
import android.content.SharedPreferences
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.cmp.consent.ConsentAnonymity
import org.json.JSONArray
import org.json.JSONObject

/**
 * SDK-to-group lookups over the stored group map (OT_CMP_INTERNAL_SDK_GROUP_MAP, group id to its
 * SDK ids) and direct updates of the stored SDK consent map (OT_CMP_SDK_IDS), in the active
 * profile's preferences.
 */
class ConsentHelper(context: Context) {

    /**
     * The store is chosen once, at construction. A later profile switch is not seen by this
     * instance.
     */
    private val preferences: SharedPreferences = MultiProfilePreferences.active(context)

    /** The SDK ids of [groupId]; empty when the group has none. */
    fun getSdkIdsForGroup(groupId: String): JSONArray = readMap("OT_CMP_INTERNAL_SDK_GROUP_MAP").optJSONArray(groupId) ?: JSONArray()

    /** The first group whose SDK ids contain [sdkId], or null. */
    fun getGroupIdForSdk(sdkId: String): String? {
        val groupMap = readMap("OT_CMP_INTERNAL_SDK_GROUP_MAP")
        // The order of keys() decides which group wins when an SDK is listed under several.
        for (groupId in groupMap.keys()) {
            // Entries that are not arrays are skipped.
            val sdkIds = groupMap.optJSONArray(groupId) ?: continue
            for (i in 0 until sdkIds.length()) {
                if (sdkIds.optString(i) == sdkId) return groupId
            }
        }
        return null
    }

    /**
     * Saves [status] for a known SDK in the stored SDK consent map; always-active and no-toggle
     * SDKs keep their value.
     */
    fun updateSdkConsent(sdkId: String, status: Boolean) {
        val sdkIds = readMap("OT_CMP_SDK_IDS")
        // Unknown SDK ids are ignored, so this never adds an entry to the map.
        if (!sdkIds.has(sdkId) || readMap("OT_CMP_ALWAYS_ACTIVE_SDKS").has(sdkId) || readMap("OT_CMP_NO_TOGGLE_SDKS").has(sdkId)) return
        sdkIds.put(sdkId, ConsentAnonymity.fromFlag(status))
        preferences.edit().putString("OT_CMP_SDK_IDS", sdkIds.toString()).apply()
        OTLogger.debug("OTCMP", "updateSdkConsent: $status for $sdkId")
    }

    private fun readMap(key: String): JSONObject {
        val stored = preferences.getString(key, "")
        // A missing or empty entry reads as an empty map. Malformed text throws JSONException to
        // the caller.
        return if (stored.isNullOrEmpty()) JSONObject() else JSONObject(stored)
    }
}
