/*
 * Reads and writes SDK settings kept in Android SharedPreferences: culture-domain and
 * preference-center JSON, always-active groups, the limit-ad-tracking flag, the
 * authenticated-consent configuration and the UI mode type. Instance methods read through two
 * PreferencesFactory stores built from the context, while the static UI-mode pair opens a store by
 * its full name and may swap it for a profile wrapper. Stored JSON is parsed on every read, not
 * cached, and parse failures are logged and turned into empty or false results instead of being
 * thrown. The UI-mode setter and getter choose their store by the same steps, so a value written
 * by one is read back by the other.
 */
package com.lansano.otpublishers.headless.Internal.Preferences

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.lansano.otpublishers.headless.Internal.Helper.ErrorLogHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Helper.UserPreferenceSelector
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.cmp.CmpConfig
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Holds the context only to build stores; every instance method reads or writes through these
 * stores rather than keeping values in fields.
 */
class CmpPreferences(private val context: Context) {
    @JvmField
    val ottPrefs: PreferencesFactory =
        PreferencesFactory(context, "OTT_DEFAULT_USER")
    @JvmField
    val cmpPrefs: PreferencesFactory =
        PreferencesFactory(context, ".OT_CMP_DEFAULT_USER")
    /**
     * Wraps the same default-user factory as ottPrefs, so both refer to that one store.
     */
    @JvmField
    val profilePrefs: PreferenceWrapper = PreferenceWrapper(ottPrefs)

    companion object {
        /**
         * Preferences of the CMP user when it is enabled, otherwise of the default user.
         */
        private fun getPrefs(context: Context): SharedPreferences {
            // A new factory is built on each call, so a change to CmpConfig.isCmpEnabled takes
            // effect on the next lookup.
            val factory = if (CmpConfig.isCmpEnabled) {
                PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            } else {
                PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
            }
            return factory.preferences
        }

        @JvmStatic
        fun setUiModeType(value: Int, context: Context) {
            // The base store is always this named file; it supplies the active profile id and is
            // the store used when multi-profile is off.
            var prefs: SharedPreferences =
                context.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                    Context.MODE_PRIVATE
                )

            // Both branches read the multi-profile flag through getPrefs, which itself picks the
            // CMP or default-user store; only the wrapper type differs between the branches.
            if (!CmpConfig.isCmpEnabled) {
                if (PreferenceHelper.getBoolean(
                        false,
                        getPrefs(context),
                        "OT_ENABLE_MULTI_PROFILE"
                    )
                ) {
                    // A missing id comes back as an empty string, which is passed to the wrapper
                    // as is.
                    val activeProfileId: String? = prefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    prefs = ProfilePreferences(context, prefs, activeProfileId)
                }
            } else {
                if (PreferenceHelper.getBoolean(
                        false,
                        getPrefs(context),
                        "OT_ENABLE_MULTI_PROFILE"
                    )
                ) {
                    val activeProfileId: String? = prefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log(
                        "OTCMP",
                        Log.DEBUG,
                        "activeprofileId = $activeProfileId"
                    )
                    prefs = MultiProfilePreferences(context, prefs, activeProfileId)
                }
            }

            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a read right after this call sees the new value.
            prefs.edit()
                .putInt("OT_UI_MODE_TYPE", value)
                .apply()
        }

        @JvmStatic
        fun getUiModeType(activity: FragmentActivity): Int {
            // Repeats the store selection of setUiModeType step for step; if the two drift apart,
            // a saved mode would be read from a different store.
            var prefs: SharedPreferences =
                activity.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                    Context.MODE_PRIVATE
                )

            if (!CmpConfig.isCmpEnabled) {
                if (PreferenceHelper.getBoolean(
                        false,
                        getPrefs(activity),
                        "OT_ENABLE_MULTI_PROFILE"
                    )
                ) {
                    val activeProfileId: String? = prefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    prefs = ProfilePreferences(activity, prefs, activeProfileId)
                }
            } else {
                if (PreferenceHelper.getBoolean(
                        false,
                        getPrefs(activity),
                        "OT_ENABLE_MULTI_PROFILE"
                    )
                ) {
                    val activeProfileId: String? = prefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log(
                        "OTCMP",
                        Log.DEBUG,
                        "activeprofileId = $activeProfileId"
                    )
                    prefs = MultiProfilePreferences(activity, prefs, activeProfileId)
                }
            }

            val value = prefs
                .getInt("OT_UI_MODE_TYPE", 102)
            OTLogger.log("OneTrust", Log.INFO, "ui type $value")
            return value
        }
    }

    fun getCultureDomainData(): JSONObject {
        // A missing key reads as an empty string, which skips parsing and falls through to an
        // empty object.
        val json = ottPrefs.preferences.getString("OTT_CULTURE_DOMAIN_DATA", "")
        try {
            // Malformed JSON is logged below and also yields an empty object, so callers never see
            // JSONException from here.
            if(!StringUtils.isNullOrEmpty(json)) return JSONObject(json)
        } catch (e: JSONException) {
            ErrorLogHelper.logError(
                e,
                StringBuilder("error while returning culture domain data, err: "),
                Log.ERROR,
                "OneTrust"
            )
        }
        return JSONObject()
    }

    fun getCultureDomainJson(): String {
        return try {
            val cdJson = getCultureDomainData()
            // An empty object becomes "", so callers test for blank text rather than "{}".
            if (cdJson.length() > 0) cdJson.toString() else ""
        } catch (e: Exception) {
            ErrorLogHelper.logError(
                e,
                StringBuilder("empty data as SDK not yet initialized "),
                Log.DEBUG,
                "OneTrust"
            )
            ""
        }
    }

    fun isAlwaysActiveGroup(groupId: String): Boolean {
        val savedData = cmpPrefs.preferences
        // A missing key gives an empty string and so returns false without parsing.
        val alwaysActiveGroups = savedData.getString("OT_CMP_ALWAYS_ACTIVE_GROUPS", "").toString()
        try {
            // The whole JSON text and the id are lowercased, so the match ignores case: stored key
            // "C0001" and id "c0001" both become "c0001" and match. Only keys are tested, not
            // their values.
            return !StringUtils.isNullOrEmpty(alwaysActiveGroups) && JSONObject(
                alwaysActiveGroups.lowercase(Locale.ENGLISH)
            ).has(groupId.lowercase(Locale.ENGLISH))
        } catch (e: Exception) {
            ErrorLogHelper.logError(
                e,
                StringBuilder("Error in getting always active groups "),
                Log.ERROR,
                "OTSPUtils"
            )
        }
        return false
    }

    /**
     * Saves the limit-ad-tracking flag.
     * Returns true if the stored value was added or changed.
     */
    fun setLimitAdTracking(isLimitAdTrackingEnabled: Boolean): Boolean {
        // The flag is stored as the text "true" or "false"; any other stored text reads as false
        // through toBoolean().
        val item = ottPrefs.preferences.getString("OT_IS_LIMIT_AD_TRACKING_ENABLED", "")
        if (StringUtils.isNullOrEmpty(item)) {
            ottPrefs.preferences.edit()
                .putString(
                    "OT_IS_LIMIT_AD_TRACKING_ENABLED", isLimitAdTrackingEnabled.toString()
                )
                .apply()
            OTLogger.log(
                "GoogleAdInfo", Log.INFO,
                "Saving Google Ad isLimitAdTrackingEnabled, value = $isLimitAdTrackingEnabled"
            )
            return true
        } else if (item.toBoolean() != isLimitAdTrackingEnabled) {
            ottPrefs.preferences.edit()
                .putString(
                    "OT_IS_LIMIT_AD_TRACKING_ENABLED", isLimitAdTrackingEnabled.toString()
                )
                .apply()
            OTLogger.log(
                "GoogleAdInfo", Log.INFO,
                "Updating Google Ad isLimitAdTrackingEnabled, value = $isLimitAdTrackingEnabled"
            )
            return true
        }
        OTLogger.log("GoogleAdInfo", Log.INFO, "Google Ad isLimitAdTrackingEnabled status not changed.")
        return false
    }

    fun isIab2v2Type(): Boolean {
        val logTag = "IAB2V2Flow"
        val log = "Is Iab2v2type = "
        var isIabTypeIab2v2 = false
        try {
            // A null or empty value skips parsing and reaches the false return at the end.
            val pcData = ottPrefs.preferences.getString("OTT_PC_DATA", null)
            val cmpJson = if (!StringUtils.isNullOrEmpty(pcData)) JSONObject(pcData!!) else null
            if (cmpJson != null) {
                val iabType = cmpJson.optString("IabType")
                // Compared ignoring case, so "iab2v2" counts as IAB2V2; a missing or empty IabType
                // gives false.
                isIabTypeIab2v2 =
                    if (StringUtils.isNullOrEmpty(iabType)) false
                    else "IAB2V2".equals(iabType, true)

                OTLogger.log(logTag, Log.DEBUG, log + isIabTypeIab2v2)
                return isIabTypeIab2v2
            }
        } catch (e: JSONException) {
            ErrorLogHelper.logError(
                e,
                StringBuilder("Error on getting iab type : "),
                Log.ERROR,
                logTag
            )
        }
        OTLogger.log(logTag, Log.DEBUG, "Iab2v2type false.")
        return false
    }

    /**
     * Resets the stored authenticated consent configuration to "0".
     */
    fun saveAuthenticatedConsentConfiguration() {
        OTLogger.log(
            "authenticatedConsentFlow",
            Log.DEBUG,
            "saveOTSDKAuthenticatedConsentConfiguration = 0"
        )
        // The store comes from a new UserPreferenceSelector on each call, and the value is written
        // as the string "0", not as an int.
        UserPreferenceSelector(context).preferences.edit()
            .putString("OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION", "0")
            .apply()
    }
}
