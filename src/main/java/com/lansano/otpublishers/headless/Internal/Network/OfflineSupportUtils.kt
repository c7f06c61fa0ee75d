/*
 * Imports an offline consent-configuration payload into the SDK's stored data, and reports whether
 * the active profile is running on such data. applyOfflineData does the main work. It rejects a
 * payload during a migration or when banner or preference-center data is missing, and otherwise
 * stores the raw payload app-wide. It then does one of three things: fills gaps in earlier fetched
 * data, stops to keep earlier consent, or saves every section and marks the profile as
 * offline-sourced. seedProfile replays the stored payload into a profile that has no banner data
 * yet, and hasOfflineData reads the mark that applyOfflineData sets. Three of the functions pick
 * the active preferences in the same pattern, and removeStorageKeys strips IAB strings from each
 * section before it is saved.
 */
package com.lansano.otpublishers.headless.Internal.Network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.lansano.otpublishers.headless.Internal.Helper.ContextValidator
import com.lansano.otpublishers.headless.Internal.Helper.ErrorLogHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceReader
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Internal.upgrade.DataMigrator
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager

import org.json.JSONException
import org.json.JSONObject

/**
 * Utility functions used by the Offline Support module ([hasOfflineData],
 * [applyOfflineData], [seedProfile] and [isCmpReady]).
 */

/**
 * Checks whether the offline data flag is set for the active profile.
 */
@JvmSynthetic
internal fun hasOfflineData(context: Context): Boolean {
    // Mirror the multi-profile preference resolution used by the rest of the SDK so that
    // the flag is read from the same prefs file that [applyOfflineData] wrote to.
    var tempPref = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
    // Holds the CMP multi-profile wrapper; it stays null unless the first check below finds
    // multi-profile enabled.
    var activeMultiProfile: SharedPreferences? = null
    var activeSingleProfile: SharedPreferences? = null
    // 0 means the default preferences file is read. Whichever of the two checks below first finds
    // OT_ENABLE_MULTI_PROFILE true sets it to 1.
    var multiProfilePreferenceFlag = 0
    // With CMP enabled, the multi-profile switch comes from the .OT_CMP_DEFAULT_USER store. When
    // it is on, the active profile id stored in the default file ("" if absent) selects the
    // per-profile wrapper.
    if (CmpConfig.isCmpEnabled) {
        val pref = if (CmpConfig.isCmpEnabled) PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE) else PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        if (PreferenceHelper.getBoolean(false, pref.preferences, "OT_ENABLE_MULTI_PROFILE")) {
            multiProfilePreferenceFlag = 1
            val activeProfileId = tempPref.getString("OT_ACTIVE_PROFILE_ID", "")
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
            activeMultiProfile = MultiProfilePreferences(context, tempPref, activeProfileId)
        }
    }
    // Runs only when the CMP check did not set the flag. With CMP disabled this is the only check:
    // it reads the switch from OTT_DEFAULT_USER and builds a ProfilePreferences wrapper instead.
    if (multiProfilePreferenceFlag == 0) {
        val pref = if (CmpConfig.isCmpEnabled) PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE) else PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        if (PreferenceHelper.getBoolean(false, pref.preferences, "OT_ENABLE_MULTI_PROFILE")) {
            multiProfilePreferenceFlag = 1
            val activeProfileId = tempPref.getString("OT_ACTIVE_PROFILE_ID", "")
            activeSingleProfile = ProfilePreferences(context, tempPref, activeProfileId)
        }
    }
    // Chooses the store to read: the CMP multi-profile wrapper, the non-CMP profile wrapper, or
    // the default file when multi-profile is off. Example: CMP disabled and
    // OT_ENABLE_MULTI_PROFILE true in OTT_DEFAULT_USER means the ProfilePreferences instance is
    // read.
    if (CmpConfig.isCmpEnabled && multiProfilePreferenceFlag != 0) {
        tempPref = activeMultiProfile as SharedPreferences
    } else if (multiProfilePreferenceFlag != 0) {
        tempPref = activeSingleProfile as SharedPreferences
    }
    // A profile that never received the offline flag reads false here.
    return tempPref.getBoolean("OT_CMP_DATA_FROM_OFFLINE_SOURCE", false)
}

/**
 * Applies the provided [offlineData] payload to the data layer and profile state.
 * This method orchestrates validation, previous consent preservation, migration, and multi-profile logic.
 */
@JvmSynthetic
internal fun applyOfflineData(context: Context, offlineData: JSONObject, mOTPublishersHeadlessSDK: OTPublishersHeadlessSDK) {
    // The single manager used for the stored payload, the last sync time, existing data checks and
    // every save below.
    val consentManager = ConsentDataManager(context)

    val migrationStatus = CmpConfig.getMigrationStatus(context)
    // Statuses 2, 3 and 4 count as a migration in progress, so nothing is stored, not even the
    // payload. For example, status 4 returns here while 1 or 5 continue.
    if (migrationStatus >= 2 && migrationStatus < 5) {
        OTLogger.log("OfflineSupportUtils", Log.WARN, "Migration is in progress. Cannot use offline data during migration. A successful API call is required to migrate existing data.")
        return
    }
    // Check if offline data set has required keys + sufficient data
    val hasBannerData = offlineData.has("bannerData") &&
        !JsonUtils.isNullOrEmpty(offlineData.optJSONObject("bannerData"))
    // Each required section must be present as a key and hold an object that JsonUtils does not
    // treat as empty.
    val hasPreferenceCenterData = offlineData.has("preferenceCenterData") &&
        !JsonUtils.isNullOrEmpty(offlineData.optJSONObject("preferenceCenterData"))

    // Vendor data is optional; its absence is only logged and does not stop processing.
    val hasVendorKey = offlineData.has("vendorListData")
    if (hasVendorKey && !JsonUtils.isNullOrEmpty(offlineData.optJSONObject("vendorListData"))) {
        // Vendor key present and has sufficient data (length > 0)
    } else {
        OTLogger.log("OTCMP", Log.WARN, "Offline data set does not contain Vendor data, SDK will not process any logic related to Vendors with the data set.")
    }
    // A payload lacking either required section returns before anything is written.
    if (!hasBannerData || !hasPreferenceCenterData) {
        OTLogger.log("OfflineSupportUtils", Log.ERROR, "Corrupted offline data detected. Data does not contain required keys (bannerData, preferenceCenterData). Offline data will not be saved.")
        return
    }
    // Payload retained globally for profile seeding
    consentManager.saveOfflineDataPayload(offlineData.toString())
    // Runs after validation and before the previous-consent lookup, so the checks below read the
    // store after migrate returns.
    DataMigrator(context).migrate()

    // Check if user has already given consent previously by verifying the last consented date.
    val previousTempPref: SharedPreferences? = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
    val previousPreferences: SharedPreferences?
    var previousActiveMultiProfile: SharedPreferences? = null
    var previousActiveSingleProfile: SharedPreferences? = null
    // The same multi-profile resolution as in hasOfflineData, repeated to find where earlier
    // consent would have been recorded.
    var multiProfilePreferenceFlag = 0
    if (CmpConfig.isCmpEnabled) {
        val pref = if (CmpConfig.isCmpEnabled) PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE) else PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        if (PreferenceHelper.getBoolean(false, pref.preferences, "OT_ENABLE_MULTI_PROFILE")) {
            multiProfilePreferenceFlag = 1
            val activeProfileId = previousTempPref?.getString("OT_ACTIVE_PROFILE_ID", "")
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
            previousActiveMultiProfile = MultiProfilePreferences(context, previousTempPref!!, activeProfileId)
        }
    }
    if (multiProfilePreferenceFlag == 0) {
        val pref = if (CmpConfig.isCmpEnabled) PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE) else PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        if (PreferenceHelper.getBoolean(false, pref.preferences, "OT_ENABLE_MULTI_PROFILE")) {
            multiProfilePreferenceFlag = 1
            val activeProfileId = previousTempPref?.getString("OT_ACTIVE_PROFILE_ID", "")
            previousActiveSingleProfile = ProfilePreferences(context, previousTempPref!!, activeProfileId)
        }
    }
    // Falls back to the default file when multi-profile is off.
    previousPreferences = if (CmpConfig.isCmpEnabled && multiProfilePreferenceFlag != 0) {
        previousActiveMultiProfile
    } else if (multiProfilePreferenceFlag != 0) {
        previousActiveSingleProfile
    } else
        previousTempPref

    val lastConsentedDate = previousPreferences?.getString("OT_CMP_LAST_CONSENTED_DATE", "")
    // && binds tighter than ||, so either pair alone counts as earlier consent. Example: a date of
    // "0" with OT_CMP_SHOW_BANNER stored as false gives true, while a date of "0" with that key
    // absent gives false.
    val isPreviousConsentGiven = !StringUtils.isNullOrEmpty(lastConsentedDate) && "0" != lastConsentedDate ||
        (previousPreferences?.contains("OT_CMP_SHOW_BANNER") == true && !previousPreferences.getBoolean("OT_CMP_SHOW_BANNER", false))

    // Strip storageKeys and appConfig from API data if consent was previously given
    if (isPreviousConsentGiven) {
        OTLogger.log("OfflineSupportUtils", Log.DEBUG, "Consent given previously. Stripping appConfig and storageKeys from offline data to preserve consent state.")
        // Edits the caller's JSONObject in place. Only the mixed-data branch below goes on to use
        // these sections afterwards, because the full-save path returns when earlier consent
        // exists.
        offlineData.optJSONObject("bannerData")?.let {
            it.remove("storageKeys")
            it.remove("appConfig")
        }
        offlineData.optJSONObject("preferenceCenterData")?.let {
            it.remove("storageKeys")
            it.remove("appConfig")
        }
        offlineData.optJSONObject("vendorListData")?.let {
            it.remove("storageKeys")
            it.remove("appConfig")
        }
    }

    // A missing store or key reads as 0, which keeps the mixed-data branch below from running.
    val lastSyncedTime = consentManager.preferences?.getLong("OT_CMP_SDK_LAST_SYNCED_TIME", 0L) ?: 0L

    // When data already exists from previous fetches, handle mixed online/offline scenario
    if (!JsonUtils.isNullOrEmpty(consentManager.getBannerJson()) && lastSyncedTime > 0) {
        OTLogger.log("OfflineSupportUtils", Log.INFO, "SDK already has data from previous fetches. Checking if fallback to offline PC/Vendor data is needed.")
        val tempConsentManager = ConsentDataManager(context)

        // Check for non-empty banner data specifically ("{}" is not considered present)
        val bannerData = tempConsentManager.getBannerJson()
        val hasNonEmptyBannerData = !JsonUtils.isNullOrEmpty(bannerData) && bannerData?.length() != 0

        if (hasNonEmptyBannerData) {
            // Apply offline PC/Vendor data as fallback, stripping storageKeys
            if (!JsonUtils.isNullOrEmpty(offlineData.optJSONObject("preferenceCenterData"))) {
                // Apply offline PC data only if no online PC data exists
                val onlinePcData = tempConsentManager.getPcData()
                // Offline PC data only fills a gap: online PC data that is missing or has zero
                // keys is replaced, and anything else is kept as it is.
                if (JsonUtils.isNullOrEmpty(onlinePcData) || onlinePcData?.length() == 0) {
                    OTLogger.log("OfflineSupportUtils", Log.DEBUG, "Applying offline PC data as fallback.")
                    val offlinePcData = offlineData.optJSONObject("preferenceCenterData")
                    offlinePcData?.let {
                        // The IAB strings go first and then the whole storageKeys and appConfig
                        // objects, so neither object reaches savePcData on this path.
                        removeStorageKeys(it)
                        it.remove("storageKeys")
                        it.remove("appConfig")
                        tempConsentManager.savePcData(it.toString(), mOTPublishersHeadlessSDK)
                    }
                }
            }

            if (!JsonUtils.isNullOrEmpty(offlineData.optJSONObject("vendorListData"))) {
                // Apply offline Vendor data only if no online Vendor data exists
                if (tempConsentManager.getVendorData().isEmpty()) {
                    val vendorData = offlineData.optJSONObject("vendorListData")
                    vendorData?.let {
                        // Stripped the same way as the PC data, leaving neither storageKeys nor
                        // appConfig in what saveVendorData receives.
                        removeStorageKeys(it)
                        it.remove("storageKeys")
                        it.remove("appConfig")
                        OTLogger.log("OfflineSupportUtils", Log.DEBUG, "Applying offline Vendor data as fallback.")
                        tempConsentManager.saveVendorData(it.toString(), mOTPublishersHeadlessSDK)
                    }
                }
            }

            OTLogger.log("OfflineSupportUtils", Log.DEBUG, "Offline PC/Vendor data applied for mixed online/offline scenario.")
        } else {
            OTLogger.log("OfflineSupportUtils", Log.DEBUG, "No online banner data found. Skipping offline PC/Vendor data application.")
        }
        // The mixed-data case ends here even when nothing was applied.
        return
    }
    // Reached only when there was no earlier banner data with a sync time. Earlier consent stops
    // the full save, so the user's previous choices are not overwritten.
    if (isPreviousConsentGiven) {
        OTLogger.log("OfflineSupportUtils", Log.INFO, "User has already made consent choices. Skipping offline data to preserve user interactions.")
        return
    }

    // Mark the data as offline, then save all data synchronously.
    consentManager.preferences?.edit()
        ?.putBoolean("OT_CMP_DATA_FROM_OFFLINE_SOURCE", true)
        ?.apply()
    OTLogger.log("OTCMP", Log.DEBUG, "Data marked as from offline source")

    // Unlike the fallback path, only the IAB strings are removed here. Any storageKeys and
    // appConfig content in the payload is saved along with each section.
    offlineData.optJSONObject("bannerData")?.takeIf { !JsonUtils.isNullOrEmpty(it) }?.let {
        removeStorageKeys(it)
        consentManager.saveBannerData(it.toString(), mOTPublishersHeadlessSDK, "")
    }

    offlineData.optJSONObject("preferenceCenterData")?.takeIf { !JsonUtils.isNullOrEmpty(it) }?.let {
        removeStorageKeys(it)
        consentManager.savePcData(it.toString(), mOTPublishersHeadlessSDK)
    }

    offlineData.optJSONObject("vendorListData")?.takeIf { !JsonUtils.isNullOrEmpty(it) }?.let {
        removeStorageKeys(it)
        consentManager.saveVendorData(it.toString(), mOTPublishersHeadlessSDK)
    }

    // Clear PC data fetch required flag
    val pcDfrTempPref: SharedPreferences? = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
    val pcDfrPreferences: SharedPreferences?
    var pcDfrActiveMultiProfile: SharedPreferences? = null
    var pcDfrActiveSingleProfile: SharedPreferences? = null
    var pcDfrMpFlag = 0
    if (CmpConfig.isCmpEnabled) {
        val pref = if (CmpConfig.isCmpEnabled) PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE) else PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        if (PreferenceHelper.getBoolean(false, pref.preferences, "OT_ENABLE_MULTI_PROFILE")) {
            pcDfrMpFlag = 1
            val activeProfileId = pcDfrTempPref?.getString("OT_ACTIVE_PROFILE_ID", "")
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
            pcDfrActiveMultiProfile = MultiProfilePreferences(context, pcDfrTempPref!!, activeProfileId)
        }
    }
    if (pcDfrMpFlag == 0) {
        val pref = if (CmpConfig.isCmpEnabled) PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE) else PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        if (PreferenceHelper.getBoolean(false, pref.preferences, "OT_ENABLE_MULTI_PROFILE")) {
            pcDfrMpFlag = 1
            val activeProfileId = pcDfrTempPref?.getString("OT_ACTIVE_PROFILE_ID", "")
            pcDfrActiveSingleProfile = ProfilePreferences(context, pcDfrTempPref!!, activeProfileId)
        }
    }
    pcDfrPreferences = if (CmpConfig.isCmpEnabled && pcDfrMpFlag != 0) {
        pcDfrActiveMultiProfile
    } else if (pcDfrMpFlag != 0) {
        pcDfrActiveSingleProfile
    } else
        pcDfrTempPref
    // Written as false only on this full-save path; every early return above leaves the stored
    // value unchanged.
    pcDfrPreferences?.edit()?.putBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", false)?.apply()
}

/**
 * Retrieves the stored offline payload and applies it to the data layer via
 * [applyOfflineData], which handles validation, consent preservation, data
 * saving, and profile seeding.
 *
 * **No-op when**:
 * - Banner data is already stored for the active profile.
 * - No offline payload has been stored yet.
 * - The JSON string stored cannot be parsed (logged as an error; not thrown to the caller).
 */
@JvmSynthetic
internal fun seedProfile(context: Context, otPublishersHeadlessSDK: OTPublishersHeadlessSDK) {
    ContextValidator.initContextState(context, "ctx", context, context)

    // Uses the same resolution, except that a null wrapper falls back to the default file rather
    // than being cast.
    val preferences = run {
        var tempPref: SharedPreferences? = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
            Context.MODE_PRIVATE
        )
        var activeMultiProfile: SharedPreferences? = null
        var activeSingleProfile: SharedPreferences? = null
        var multiProfilePreferenceFlag = 0

        if (CmpConfig.isCmpEnabled) {
            val pref = if (CmpConfig.isCmpEnabled)
                PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            else
                PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)

            if (PreferenceHelper.getBoolean(
                    false,
                    pref.preferences,
                    "OT_ENABLE_MULTI_PROFILE"
                )
            ) {
                multiProfilePreferenceFlag = 1
                val activeProfileId = tempPref?.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                activeMultiProfile = MultiProfilePreferences(context, tempPref!!, activeProfileId)
            }
        }

        if (multiProfilePreferenceFlag == 0) {
            val pref = if (CmpConfig.isCmpEnabled)
                PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            else
                PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)

            if (PreferenceHelper.getBoolean(
                    false,
                    pref.preferences,
                    "OT_ENABLE_MULTI_PROFILE"
                )
            ) {
                multiProfilePreferenceFlag = 1
                val activeProfileId = tempPref?.getString("OT_ACTIVE_PROFILE_ID", "")
                activeSingleProfile = ProfilePreferences(context, tempPref!!, activeProfileId)
            }
        }

        tempPref = when {
            CmpConfig.isCmpEnabled && multiProfilePreferenceFlag != 0 -> activeMultiProfile ?: tempPref
            multiProfilePreferenceFlag != 0 -> activeSingleProfile ?: tempPref
            else -> tempPref
        }

        tempPref
    }

    // The parsed status maps are unused; parsing only fails on a malformed stored map.
    val consentStatusMap = PreferenceReader.getPreferenceString(
        preferences,
        "OT_CMP_CONSENT_STATUS_MAP",
        null,
        preferences
    )
    val liStatusMap = preferences?.getString("OT_CMP_LI_STATUS_MAP", null)
    if (!consentStatusMap.isNullOrEmpty()) {
        JSONObject(consentStatusMap)
    }
    if (!liStatusMap.isNullOrEmpty()) {
        JSONObject(liStatusMap)
    }
    // Any stored banner payload means this profile already has banner data, so seeding stops. A
    // missing key reads as "" and lets seeding continue.
    val storedBannerPayload = preferences?.getString("OT_CMP_BANNER_DATA", "") ?: ""
    if (!StringUtils.isNullOrEmpty(storedBannerPayload)) {
        return
    }

    // The payload is stored app-wide in the default preferences file.
    val offlineDataPayloadJson = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
        ?.getString("OT_CMP_OFFLINE_DATA_PAYLOAD", "") ?: ""

    // Nothing to seed until applyOfflineData has stored a payload.
    if (StringUtils.isNullOrEmpty(offlineDataPayloadJson)) {
        return
    }
    // The catch covers both parsing the payload and any JSONException that escapes
    // applyOfflineData; other exception types reach the caller.
    try {
        OTLogger.log(
            "OfflineSupportUtils",
            Log.INFO,
            "Seeding profile ${context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)?.getString("OT_ACTIVE_PROFILE_ID", "") ?: ""} with the app wide offline data."
        )
        val payload = JSONObject(offlineDataPayloadJson)
        // Runs every check again, including migration status and earlier consent. A profile with
        // recorded choices therefore keeps them, and the payload is written back again.
        applyOfflineData(context, payload, otPublishersHeadlessSDK)
    } catch (e: JSONException) {
        ErrorLogHelper.logError(e, StringBuilder("Stored offline payload could not be parsed: "), Log.ERROR, "OfflineSupportUtils")
    }
}

/**
 * Removes storage keys (IAB strings) from the offline data to prevent from setting IAB strings.
 */
@JvmSynthetic
internal fun removeStorageKeys(json: JSONObject) {
    // Only these three IAB entries inside storageKeys are deleted; any other storage keys remain.
    // A missing or non-object storageKeys yields null and is skipped.
    json.optJSONObject("storageKeys")?.let {
        it.remove("IABGPP_HDR_GppString")
        it.remove("IABTCF_TCString")
        it.remove("IABTCF_AddtlConsent")
    }
    // Removes otConsentString from the top level of the given section, not from inside
    // storageKeys.
    if (json.has("otConsentString")) {
        json.remove("otConsentString")
    }
}
