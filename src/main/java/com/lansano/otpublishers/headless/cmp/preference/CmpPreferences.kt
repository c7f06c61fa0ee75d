/*
 * Wraps two preference stores for CMP state. profilePreferences is the ".OT_CMP_DEFAULT_USER"
 * PreferencesFactory and holds device-level flags: RTL, the rename header, the download status and
 * the Google vendors state. dataPreferences is the active profile's MultiProfilePreferences,
 * resolved on first use, and holds downloaded data such as the SDK name map and group hierarchies.
 * The getters parse stored JSON strings and fall back to an empty object, an empty string or null
 * instead of throwing. isGoogleVendorsEnabled also moves a true legacy Google vendors flag into
 * the CMP store. After that, the CMP key answers directly.
 */
package com.lansano.otpublishers.headless.cmp.preference

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.cmp.CmpConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.time.Instant

class CmpPreferences(context: Context) {

    val profilePreferences = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER")
    /**
     * Being lazy, the active profile is looked up at first access, not at construction, and this
     * instance then keeps that resolved store.
     */
    private val dataPreferences by lazy { MultiProfilePreferences.active(context) }
    fun setRtlFlag(value: Boolean) {
        // This is Kotlin's scope-function apply; the inner apply() on the editor writes
        // asynchronously.
        profilePreferences.preferences.apply {
            edit().putBoolean("OT_CMP_USE_RTL", value).apply()
            OTLogger.info("OTCMP", "setRTLFlag: $value")
        }
    }

    fun getSdkIdNameMap(): JSONObject {
        // The "{}" default makes a missing key parse to an empty object. An empty stored string or
        // malformed JSON also ends as an empty object, the latter after logging.
        val jsonString = dataPreferences.getString("OT_CMP_SDKS_ID_NAME_MAP", "{}")
        
        return if (!jsonString.isNullOrEmpty()) {
            try {
                JSONObject(jsonString)
            } catch (e: Exception) {
                OTLogger.error("OTCMP", "Error parsing SDK IDs: ${e.message}")
                JSONObject()
            }
        } else {
            JSONObject()
        }
    }

    fun getPurposeListForVendorDetails(): String? {
        // Returns "" when the key was never stored.
        return dataPreferences.getString("OT_CMP_PURPOSE_LIST_FOR_VENDOR_DETAILS", "")
    }

    /**
     * Marks the stored data as stale, i.e. still the offline-source data waiting for a network
     * fetch (OT_CMP_DATA_FROM_OFFLINE_SOURCE in the active profile's preferences, where
     * ConsentDataManager reads it); false once fetched data has replaced it.
     */
    fun setDataStale(stale: Boolean) {
        dataPreferences.edit().putBoolean("OT_CMP_DATA_FROM_OFFLINE_SOURCE", stale).apply()
    }

    fun setAddRenameHeader(value: Boolean) {
        profilePreferences.preferences.edit().putBoolean("OT_CMP_ADD_RENAME_HEADER", value).apply()
    }

    fun getParentGroupId(groupId: String): String? {
        return try {
            // The stored value is expected to be a JSON object mapping each parent id to an array
            // of child ids. An empty stored value becomes "[]", which JSONObject rejects, so it
            // ends at null through the JSONException handler.
            val storedString = dataPreferences.getString("OT_CMP_PARENT_SUBGROUP_MAP_WITH_TOGGLES", "{}")
            val jsonString = if (storedString.isNullOrEmpty()) "[]" else storedString
            if (jsonString.isEmpty()) return null

            val parentChildMap = JSONObject(jsonString)

            // This is a reverse lookup by linear scan, and the first parent whose array contains
            // groupId wins. With {"P1":["C1","C2"]}, "C2" returns "P1", while "P1" returns null
            // because only child arrays are searched.
            parentChildMap.keys().forEach { parentId ->
                parentChildMap.optJSONArray(parentId)?.let { childIds ->
                    for (i in 0 until childIds.length()) {
                        if (childIds.optString(i) == groupId) return parentId
                    }
                }
            }
            null
        } catch (e: JSONException) {
            OTLogger.error("OTCMP", "Error resolving parent id from subgroup map: ${e.message}")
            null
        }
    }

    fun saveDataDownloadStatus(status: Int, context: Context) {
        // Only 1, 2 and 3 are kept as given; any other value is stored as -1, the same value
        // getDataDownloadStatus reports when nothing was saved.
        val statusCode = when (status) {
            1 -> 1
            2 -> 2
            3 -> 3
            else -> -1
        }

        val preferences = profilePreferences.preferences
        OTLogger.info("OTCMP", "Saving data download status : $statusCode")
        preferences.edit().putInt("OT_CMP_DATA_DOWNLOAD_STATUS", statusCode).apply()
    }

    fun getDataDownloadStatus(context: Context): Int {
        val preferences = profilePreferences.preferences
        // A result of -1 means the status was never saved or was saved out of range.
        val status = preferences.getInt("OT_CMP_DATA_DOWNLOAD_STATUS", -1)
        OTLogger.info("OTCMP", "Data download status: $status")
        return status
    }

    fun getParentChildGroupMap(): String {
        return try {
            // Flattens the OT_CMP_PC_GROUPS array into an object mapping every group id to its
            // parent id, with top-level groups mapped to "". For example,
            // [{"groupId":"P1","children":[{"groupId":"C1"}]}] gives {"P1":"","C1":"P1"}. A
            // missing, empty or malformed value returns "".
            val parentChild = dataPreferences.getString("OT_CMP_PC_GROUPS", "") ?: return ""

            if (parentChild.isEmpty()) {
                return ""
            }

            val parentsArray = JSONArray(parentChild)
            val groupMap = JSONObject()
            for (i in 0 until parentsArray.length()) {
                // Non-object entries and entries without a groupId are skipped together with their
                // children.
                val parentObj = parentsArray.optJSONObject(i) ?: continue
                val groupIdString = parentObj.optString("groupId")
                if (groupIdString.isEmpty()) continue
                
                groupMap.put(groupIdString, "")
                val childrenArray = parentObj.optJSONArray("children")
                if (childrenArray != null) {
                    for (j in 0 until childrenArray.length()) {
                        val childObj = childrenArray.optJSONObject(j) ?: continue
                        val childGroupIdString = childObj.optString("groupId")
                        if (childGroupIdString.isNotEmpty()) {
                            // put overwrites, so an id listed in several places keeps whichever
                            // mapping comes last in the array.
                            groupMap.put(childGroupIdString, groupIdString)
                        }
                    }
                }
            }
            groupMap.toString()
        } catch (e: Exception) {
            OTLogger.error("OTCMP", "Error building CMP parent-child group map: ${e.message}")
            ""
        }
    }

    fun setGoogleVendorsEnabled(context: Context) {
        // This can only store true; the old "OTT_DEFAULT_USER" key is removed so the flag lives in
        // one place.
        profilePreferences.preferences.edit().putBoolean("OT_CMP_GOOGLE_VENDORS_ENABLED_STATE", true).apply()
        val preferencesFactory = PreferencesFactory(context, "OTT_DEFAULT_USER")
        val preferences = preferencesFactory.preferences
        if (preferences.contains("OT_GOOGLE_VENDORS_ENABLED_STATE")) {
            preferences.edit().remove("OT_GOOGLE_VENDORS_ENABLED_STATE").apply()
            OTLogger.info("OTCMP", "Cleaned up legacy Google vendors enabled state key")
        }
        OTLogger.info("OTCMP", "setGoogleVendorsEnabled: true")
    }

    fun isGoogleVendorsEnabled(application: ContextWrapper): Boolean {
        val preferences = profilePreferences.preferences

        // Once the CMP key exists, legacy stores are never consulted again.
        if (preferences.contains("OT_CMP_GOOGLE_VENDORS_ENABLED_STATE")) {
            return preferences.getBoolean("OT_CMP_GOOGLE_VENDORS_ENABLED_STATE", false)
        }

        // Not yet stored for CMP: read the legacy (possibly multi-profile) state and migrate it
        val legacyPreferences: SharedPreferences
        var legacyMultiprofileFlag = false
        // This file holds the active profile id used by both the
        // multi-profile and profile wrappers.
        val bgPreferences = application.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE)
        // Only when CMP is enabled is the multi-profile flag checked in the CMP default-user
        // store. If it is set, the legacy store is the MultiProfilePreferences for the active
        // profile id read from bgPreferences; otherwise this value is null.
        val legacyMultiprofilePreferences = if (CmpConfig.isCmpEnabled) {
            val preferenceCenterDefaultUserPreferencesFactory =
                PreferencesFactory(application, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            legacyMultiprofileFlag =
                PreferenceHelper.getBoolean(
                    false,
                    preferenceCenterDefaultUserPreferencesFactory.preferences,
                    "OT_ENABLE_MULTI_PROFILE"
                )
            if (legacyMultiprofileFlag) {
                val activeprofileId =
                    bgPreferences.getString(
                        "OT_ACTIVE_PROFILE_ID",
                        ""
                    )
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                MultiProfilePreferences(
                    application,
                    bgPreferences,
                    activeprofileId
                )
            } else null
        } else null

        // When that flag was not set, the multi-profile flag is checked again in the CMP or the
        // OTT default-user store, depending on whether CMP is enabled. The legacy store is then
        // either ProfilePreferences for the active profile or bgPreferences itself.
        if (!legacyMultiprofileFlag) {
            val ottPreferenceCenterDefaultUserPrefs = if (CmpConfig.isCmpEnabled) {
                PreferencesFactory(application, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            } else {
                PreferencesFactory(
                    application,
                    "OTT_DEFAULT_USER", Context.MODE_PRIVATE
                )
            }
            val multiProfileEnabled = PreferenceHelper.getBoolean(
                false,
                ottPreferenceCenterDefaultUserPrefs.preferences,
                "OT_ENABLE_MULTI_PROFILE"
            )
            if (multiProfileEnabled) {
                val activeprofileId =
                    bgPreferences.getString(
                        "OT_ACTIVE_PROFILE_ID",
                        ""
                    )
                legacyPreferences = ProfilePreferences(
                    application,
                    bgPreferences,
                    activeprofileId
                )
            } else {
                legacyPreferences = bgPreferences
            }
        } else {
            // The assertion holds because legacyMultiprofileFlag only becomes true in the branch
            // that also builds this MultiProfilePreferences.
            legacyPreferences = legacyMultiprofilePreferences!!
        }

        val existingGoogleVendorsEnabled = legacyPreferences.getBoolean("OT_GOOGLE_VENDORS_ENABLED_STATE", false)
        // Only a true legacy value is migrated: the CMP key is set and the legacy key removed. A
        // false or absent legacy value leaves the CMP key unset, so the next call repeats this
        // lookup.
        if (existingGoogleVendorsEnabled) {
            setGoogleVendorsEnabled(application)
            legacyPreferences.edit().remove("OT_GOOGLE_VENDORS_ENABLED_STATE").apply()
            OTLogger.log("OTCMP", Log.DEBUG, "migrated Google vendors enabled state from legacy to CMP")
        }

        return existingGoogleVendorsEnabled
    }

    /**
     * Reads OT_CMP_LAST_CONSENTED_DATE as an ISO-8601 instant and returns epoch milliseconds, for
     * example "1970-01-01T00:00:01Z" gives 1000.
     */
    object LastConsentedDateParser {
        @JvmStatic
        fun fromProfilePreferences(profileSharedPreference: PreferencesFactory): Long {
            val savedLastConsentedDateString =
                profileSharedPreference.preferences.getString(
                    "OT_CMP_LAST_CONSENTED_DATE",
                    null
                )
            if (savedLastConsentedDateString != null) {
                // An absent or empty string yields 0.
                if (StringUtils.isNullOrEmpty(savedLastConsentedDateString)) {
                    return 0L
                }
                // java.time.Instant needs API 26, so older devices always get 0. A malformed
                // string makes Instant.parse throw, and nothing here catches it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return Instant.parse(savedLastConsentedDateString).toEpochMilli()
                }
            }
            return 0L
        }
    }

}
