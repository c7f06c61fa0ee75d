package com.lansano.otpublishers.headless.cmp.ui.tv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.PcDataParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import org.json.JSONObject

/**
 * Loads the stored PC data from SharedPreferences.
 */
object PcDataLoader {

    private const val UI_MODE = 22

    /**
     * Resolves the SharedPreferences to read from: the default user preferences,
     * or the active profile's preferences when multi-profile is enabled.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        val defaultPreferences = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
            Context.MODE_PRIVATE
        )

        val cmpFlag = CmpConfig.isCmpEnabled
        var isMultiProfileEnabled = false
        var multiProfileModePreferences: SharedPreferences? = null
        var multiProfileUserPreferences: SharedPreferences? = null

        // The first multi-profile check is only made when the CMP flag is set
        val firstMpCheck = cmpFlag && PreferenceHelper.getBoolean(
            false,
            PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences(),
            "OT_ENABLE_MULTI_PROFILE"
        )
        if (firstMpCheck) {
            isMultiProfileEnabled = true
            // A missing active profile id falls back to an empty string rather than null.
            val activeProfileId = defaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
            multiProfileModePreferences =
                MultiProfilePreferences(context, defaultPreferences, activeProfileId)
        } else {
            // With the CMP flag set this reads the same preferences as the first check, so it
            // repeats that check; without the flag it reads the OTT_DEFAULT_USER file instead.
            val secondCheckPreferences = if (cmpFlag) {
                PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
            } else {
                PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
            }
            if (PreferenceHelper.getBoolean(false, secondCheckPreferences, "OT_ENABLE_MULTI_PROFILE")) {
                isMultiProfileEnabled = true
                val activeProfileId = defaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                multiProfileUserPreferences =
                    ProfilePreferences(context, defaultPreferences, activeProfileId)
            }
        }

        // Priority order: multi-profile mode preferences under the CMP flag, then profile
        // preferences, then the default user file.
        return if (cmpFlag && isMultiProfileEnabled) {
            // Only the first check assigns multiProfileModePreferences, and it also sets
            // cmpFlag-dependent isMultiProfileEnabled, so with the CMP flag set and multi-profile
            // enabled this reference is non-null.
            multiProfileModePreferences!!
        } else if (isMultiProfileEnabled) {
            // Reached only when the first check failed and the second check enabled multi-profile,
            // which is the branch that assigns multiProfileUserPreferences.
            multiProfileUserPreferences!!
        } else {
            defaultPreferences
        }
    }

    /**
     * Loads PC data from SharedPreferences.
     * Returns null if no PC data is stored.
     */
    @JvmStatic
    fun loadPcData(context: Context): PcData? {
        val prefs = getPrefs(context)

        val pcDataString = prefs.getString("OT_CMP_PC_DATA", "")
        // Both null and an empty stored value mean no PC data, so callers get null instead of a
        // JSONObject parse failure.
        if (!pcDataString.isNullOrEmpty()) {
            // A non-empty value that is not valid JSON throws JSONException out of this method.
            val pcDataJson = JSONObject(pcDataString)
            return PcDataParser(UI_MODE, context).parsePcData(pcDataJson, false)
        }

        return null
    }

    /**
     * Returns the stored PC data as raw JSON.
     * Returns null if no PC data is stored.
     */
    @JvmStatic
    fun loadPcJson(context: Context): JSONObject? {
        val prefs = getPrefs(context)
        val pcDataString = prefs.getString("OT_CMP_PC_DATA", "")
        if (!pcDataString.isNullOrEmpty()) {
            return JSONObject(pcDataString)
        }
        return null
    }

    /**
     * Loads PcData and scopes it to a specific consent group.
     * Returns null if no PC data is stored.
     */
    @JvmStatic
    fun loadPcDataForGroup(
        context: Context,
        groupJSON: JSONObject,
        pcData: PcData
    ): PcData? {
        val prefs = getPrefs(context)
        val pcDataString = prefs.getString("OT_CMP_PC_DATA", "")
        if (!pcDataString.isNullOrEmpty()) {
            val pcDataJson = JSONObject(pcDataString)
            // The same stored JSON is parsed but narrowed to groupJSON, with the caller's pcData
            // passed alongside.
            return PcDataParser(UI_MODE, context)
                .parse(pcDataJson, groupJSON, pcData, false)
        }
        return null
    }
}
