/*
 * Caches the CMP server payloads (banner, preference-center, vendor-list, UCP and consent-API
 * responses) as JSON strings in one profile's SharedPreferences, and splits them into derived maps
 * that other readers use. ConsentDataManager picks that preferences store once, at construction,
 * from CmpConfig.isCmpEnabled and the OT_ENABLE_MULTI_PROFILE flag. Each save entry point first
 * writes the raw string, then runs shared helpers: saveAppConfigData for the consent string,
 * appConfig, global opt-out, group hierarchy and IAB storage keys; saveConsentAndSdkMap for group,
 * LI, SDK and UCP consent maps; savePrompts for prompt data. ConsentPersister receives consent
 * statuses only from saveConsentData's path and applySavedConsents, and UCP consents are broadcast
 * after a consent-API response. The companion object holds JSON helpers that group SDKs by group
 * id and flatten group hierarchies.
 */
package com.lansano.otpublishers.headless.cmp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.lansano.otpublishers.headless.Internal.Helper.ConsentPersister
import com.lansano.otpublishers.headless.Internal.Helper.GeolocationStorage
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceReader
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.CmpPreferences
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.StorageKeyWriter
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Internal.authenticatedconsent.AuthenticatedConsentManager
import com.lansano.otpublishers.headless.Internal.profile.ProfileDataWriter
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.api.NetworkRequestHandler
import com.lansano.otpublishers.headless.cmp.api.RetryExecutor
import com.lansano.otpublishers.headless.cmp.consent.ConsentAnonymity
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.preference.CmpPreferences as CmpUiPreferences
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.GroupIdUtils
import com.lansano.otpublishers.headless.gcm.FirebaseConsentSender
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The preferences handle is resolved once in its initializer, so every method of one instance
 * reads and writes the same store; the consent and LI status fields are also filled only at
 * construction and are not refreshed by later saves.
 */
internal class ConsentDataManager(ctx: Context) {
    private val context: Context = ctx
    /**
     * Resolution order: CMP enabled with multi-profile on gives a MultiProfilePreferences for the
     * active profile id; multi-profile on without CMP gives a ProfilePreferences; anything else
     * gives the main file. Example: isCmpEnabled false and OT_ENABLE_MULTI_PROFILE true yields
     * ProfilePreferences(context, mainPrefs, OT_ACTIVE_PROFILE_ID).
     */
    internal val preferences: SharedPreferences? = run {
        // load prefs from the main preferences file
        val mainPrefs = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
            Context.MODE_PRIVATE,
        )
        // These three locals are written inside the labelled run block below and read once after
        // it; at most one of the two profile handles is assigned, depending on which branch saw
        // the multi-profile flag.
        var defaultPreferences: SharedPreferences? = null
        var multiProfEnabled = false
        var multiProfilePreferences: SharedPreferences? = null

        // Labelled block so the CMP multi-profile branch can leave with return@run and skip the
        // second factory lookup and flag read.
        run {
            // check for profile data storage
            if (CmpConfig.isCmpEnabled) {
                // The multi-profile flag is read from the store PreferencesFactory returns for
                // this name, while the active profile id below is read straight from mainPrefs; a
                // missing id is passed on as an empty string.
                val main = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).preferences
                multiProfEnabled = PreferenceHelper.getBoolean(false, main, "OT_ENABLE_MULTI_PROFILE")
                if (multiProfEnabled) {
                    val activeProfileId = mainPrefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")

                    multiProfilePreferences = MultiProfilePreferences(context, mainPrefs, activeProfileId)
                    return@run // return early on registering for multiple profile storage
                }
            }
            // Reached when CMP is disabled, or when CMP is enabled but the flag read above was
            // false; the factory name follows isCmpEnabled, so a non-CMP setup reads the flag from
            // the OTT_DEFAULT_USER store.
            val preferencesFactory = if (CmpConfig.isCmpEnabled) {
                PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            } else {
                PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
            }
            val main = preferencesFactory.preferences
            multiProfEnabled = PreferenceHelper.getBoolean(false, main, "OT_ENABLE_MULTI_PROFILE")
            if (multiProfEnabled) {
                val activeProfileId = mainPrefs.getString("OT_ACTIVE_PROFILE_ID", "")

                defaultPreferences = ProfilePreferences(context, mainPrefs, activeProfileId)
            }
        }

        // The same two conditions decide the result: multi-profile with CMP returns the handle set
        // in the early-return branch, multi-profile alone returns the per-profile handle.
        if (CmpConfig.isCmpEnabled && multiProfEnabled) {
            multiProfilePreferences
        } else if (multiProfEnabled) {
            defaultPreferences
        } else {
            mainPrefs // If multi profile is not enabled use main prefs.
        }
    }
    /**
     * Lazy so the store is built only when needed, which is when saveConsentAndSdkMap checks a
     * changed group consent against the age gate.
     */
    private val ageGateStore = lazy { AgeGateStore(context) }

    /**
     * Both maps start empty and are replaced by init only when a non-empty stored string exists.
     */
    private var consentStatus = JSONObject()
    private var liConsentStatus = JSONObject()

    /**
     * JSONObject throws JSONException when a stored map is not valid JSON, and nothing here
     * catches it, so such a string stops construction.
     */
    init {
        // restore the saved consent and LI status maps
        val consentStatusMap = PreferenceReader.getPreferenceString(preferences, "OT_CMP_CONSENT_STATUS_MAP", null, preferences)
        // The non-null assertion throws if the initializer produced no store; the consent map
        // above goes through PreferenceReader while this LI map is read directly.
        val liStatusMap = preferences!!.getString("OT_CMP_LI_STATUS_MAP", null)
        if (!consentStatusMap.isNullOrEmpty()) {
            consentStatus = JSONObject(consentStatusMap)
        }
        if (!liStatusMap.isNullOrEmpty()) {
            liConsentStatus = JSONObject(liStatusMap)
        }
    }

    /**
     * Saves consent response data to shared preferences
     * and consentlogging success from consent api
     */
    internal fun saveConsentData(consentApiResponse: String, isConsentLoggingFlow: Boolean) {
        // The save time is written before any parsing, so getLastConsentSaveTime advances even if
        // the response turns out to be malformed and a later step throws.
        preferences?.edit()?.putLong("OT_CMP_LAST_CONSENT_SAVE_TIME", System.currentTimeMillis())?.apply()
        RetryExecutor.cancelInFlightRetries()
        // save values to prefs here
        preferences?.edit()?.putString("OT_CMP_CONSENT_API_RESPONSE_DATA", consentApiResponse)?.apply()
        // saveAppConfigData parses the whole response and throws JSONException on text that is not
        // a JSON object, which stops this method before the consent maps, the location copy and
        // the Firebase step.
        saveAppConfigData(consentApiResponse)
        // saveConsentAndSdkMap declares (otDataValue, isConsentLoggingFlow, persistConsents),
        // so this call sets the logging flow to true and passes this method's isConsentLoggingFlow
        // as the persister switch.
        saveConsentAndSdkMap(consentApiResponse, true, isConsentLoggingFlow)

        val geolocationHandler = GeolocationStorage(context)
        // Copies the location stored under key 2, which saveGeolocation writes from appConfig,
        // into key 3 together with its state; a missing key-2 location skips the copy.
        val geolocationModel = geolocationHandler.getLocation(2)
        geolocationModel?.apply {
            geolocationHandler.saveLocation(country, 3, state)
            OTLogger.log(
                "GLDataHandler",
                Log.INFO,
                "Consent given location saved as country:$country state:$state",
            )
        }

        // saveBannerConfig stores gcmInfo as text or an empty string when absent, so the Firebase
        // step runs only after a payload that carried gcmInfo.
        val gcmData = preferences?.getString("OT_CMP_GCM_DATA", "")
        if (gcmData?.isNotEmpty() == true) {
            FirebaseConsentSender().setConsentToFirebase(context)
        } else {
            OTLogger.log("OTCMP", Log.INFO, "GCM disabled in admin settings, not setting consent to Firebase.")
        }
    }

    /**
     * Saves banner data to shared preferences
     * from banner call
     */
    internal fun saveBannerData(otDataValue: String, oTPublishersHeadlessSDK: OTPublishersHeadlessSDK?, geoLocationChangeUpdate: String?) {
        // push data to prefs
        if (preferences != null) {
            // Raw banner text and the sync time are stored before any parsing, so they remain
            // stored even if a later step throws on the same payload.
            preferences.edit().putString("OT_CMP_BANNER_DATA", otDataValue)
                .apply()
            preferences.edit().putLong("OT_CMP_SDK_LAST_SYNCED_TIME", System.currentTimeMillis())
                .apply()
        }
        OTLogger.info("otSDKCMPFlowLog", "Banner data cached for profile: ${getActiveProfileId()}")
        val geolocationHandler = GeolocationStorage(context)

        // Captured before saveAppConfigData, which can overwrite the key-2 location through
        // saveBannerConfig and saveGeolocation, so hasLocationChanged below compares this earlier
        // snapshot with what is stored afterwards.
        val geolocationDataModel = geolocationHandler.getLocation(2)

        saveAppConfigData(otDataValue)

        // Runs after this payload's app config and location are saved and before its consent maps
        // are written; the previous authenticated consent is looked up and passed with
        // geoLocationChangeUpdate.
        val authManager = AuthenticatedConsentManager(context)
        authManager.shouldSyncConsent(
            authManager.getPreviousConsentIfNeeded(
                authManager.getAuthenticatedConsent(),
            ),
            geoLocationChangeUpdate,
        )
        // Both flags false: the SDK, group, LI and UCP maps are refreshed, but nothing is handed
        // to ConsentPersister and default SDK ids are not persisted.
        saveConsentAndSdkMap(otDataValue, false, false)

        savePrompts(otDataValue)
        if (otDataValue.isNotEmpty()) {
            val bannerJson = JSONObject(otDataValue)

            if (bannerJson.has("bannerUIData")) {
                val bannerUIData = bannerJson.optJSONObject("bannerUIData")
                if (bannerUIData != null) {
                    val general = bannerUIData.optJSONObject("general")
                    // Guards against a missing or empty general object; useRTL defaults to false
                    // through optBoolean when absent.
                    if (!JsonUtils.isNullOrEmpty(bannerUIData) && bannerUIData.has("general") && !JsonUtils.isNullOrEmpty(general)) {
                        val useRTLFlag = general!!.optBoolean("useRTL")
                        CmpUiPreferences(context).setRtlFlag(useRTLFlag)
                        OTLogger.log(
                            "OTTemplateUtils",
                            Log.DEBUG,
                            "saveUseRTLFlag: $useRTLFlag",
                        )
                    }
                }
            }
        }

        // Versions below 1 are normalised to 0, for example -1 becomes 0; version 1 and above are
        // left unchanged.
        if (CmpConfig.getVersion(context) < 1) {
            CmpConfig.setVersion(0, context)
        }
        //  Marking that PC data should be fetched when needed
        if (geolocationHandler.hasLocationChanged(geolocationDataModel)) {
            // Locations are different: Mark fetch as required
            OTLogger.log("otSDKCMPFlowLog", Log.DEBUG, "OT_CMP_PC_DATA_FETCH_REQUIRED set to true.")
            // Location moved: a PC refetch is always flagged, and cached PC data plus the IAB,
            // Google and general vendor lists are removed unless they came from an offline source,
            // in which case they stay until flushOfflineData clears the offline flag.
            preferences?.edit()?.putBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", true)
                ?.apply()
            if (isDataFromOfflineSource()) {
                OTLogger.log(
                    "otSDKCMPFlowLog",
                    Log.DEBUG,
                    "Offline PC/Vendor data retained as fallback until network fetch succeeds.",
                )
            } else {
                //  Delete stale cached PC data from previous region
                preferences?.edit()?.remove("OT_CMP_PC_DATA")?.apply()
                //  Delete active vendor lists
                preferences?.edit()?.remove("OT_CMP_ACTIVE_VL")?.apply()
                preferences?.edit()?.remove("OT_CMP_ACTIVE_GOOGLE_VL")?.apply()
                preferences?.edit()?.remove("OT_CMP_ACTIVE_GENERAL_VL")?.apply()
            }
            OTLogger.debug(
                "otSDKCMPFlowLog",
                "PC and Vendor data cleared due to geolocation change. OT_CMP_PC_DATA_FETCH_REQUIRED set to true.",
            )
        } else {
            // Same location case: Always set flag based on data availability

            // Check if PC data exists and whether vendor data is missing
            val hasPCData = !JsonUtils.isNullOrEmpty(getPcData()) && getPcData().length() > 0
            // PC data counts as present when the stored OT_CMP_PC_DATA object has keys; vendor
            // data counts as missing when OT_CMP_VENDOR_DATA is empty. Example: PC and vendor data
            // present but fetched from the network still flags a refetch, because the offline
            // check fails.
            val isVendorDataMissing = getVendorData().isEmpty()

            // If both exist and data is from offline source, no fetch needed; otherwise mark as needed
            if (hasPCData && !isVendorDataMissing && isDataFromOfflineSource()) {
                // The only case that clears the flag: same location, PC and vendor data both
                // present, and both from the offline source.
                preferences?.edit()?.putBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", false)
                    ?.apply()
                OTLogger.debug(
                    "otSDKCMPFlowLog",
                    "No geolocation change detected. PC and Vendor data from offline source exist, no fetch required.",
                )
            } else {
                preferences?.edit()?.putBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", true)
                    ?.apply()
                OTLogger.debug(
                    "otSDKCMPFlowLog",
                    "No geolocation change detected, but PC/Vendor data missing or not from offline source. PC fetch flagged for refresh when online.",
                )
            }
        }

        // Versions 5 to 7 inclusive with migration not done are set to 7, so version 7 is
        // rewritten to itself; versions outside that range are left alone.
        if (CmpConfig.getVersion(context) in 5..7 &&
            !CmpConfig.isMigrationDone(context)
        ) {
            CmpConfig.setVersion(7, context)
        }
        // Banner data came from the server, which had the migrated legacy consent as the consent string
        if (CmpConfig.getMigrationStatus(context) in 2..4) CmpConfig.setMigrationStatus(5, context)

        // Lets the SDK object reload its cached values after every preference write above; a null
        // SDK skips this.
        oTPublishersHeadlessSDK?.reInitiateLocalVariable()
    }

    /**
     * Stores the PC payload and sync time first, then derives prompts, groups, app config and
     * consent maps from it; the raw string stays stored even when a later parse throws.
     * flushOfflineData calls this with a null SDK and a payload stripped of storageKeys, appConfig
     * and otConsentString.
     */
    internal fun savePcData(responseBody: String, oTPublishersHeadlessSDK: OTPublishersHeadlessSDK?) {
        preferences?.edit()?.putString("OT_CMP_PC_DATA", responseBody)?.apply()
        preferences?.edit()?.putLong("OT_CMP_SDK_LAST_SYNCED_TIME", System.currentTimeMillis())?.apply()
        savePrompts(responseBody)
        if (responseBody.isNotEmpty()) {
            // fails on a malformed payload before anything else is parsed
            JSONObject(responseBody)
        }
        // saveGroupsFromPc reads pcUIData and purposeTree with getJSONObject, so a payload lacking
        // either throws JSONException here and the following steps are skipped.
        saveGroupsFromPc(responseBody)
        // Groups are saved before app config so a groupsHierarchy in the same payload is merged on
        // top of the maps saveGroupsFromPc just replaced, instead of being overwritten by them.
        saveAppConfigData(responseBody)
        // Unlike saveConsentAndSdkMap, this copies the maps as they are, without diffing,
        // persisting or updating the last consented date, and logs its own errors.
        saveConsentMapsFromPc(responseBody)
        oTPublishersHeadlessSDK?.reInitiateLocalVariable()
    }

    /**
     * Shared by banner, PC, vendor and consent saves. JSONObject throws on text that is not a JSON
     * object, including an empty string. The consent string, receipt, mirrored IAB strings and
     * age-gate value go through one editor applied at the end, while the nested banner-config,
     * opt-out and hierarchy steps apply their own writes immediately.
     */
    private fun saveAppConfigData(otDataValue: String) {
        // 1. update from app config -> banner config
        val jsonObject = JSONObject(otDataValue)
        val editor = preferences?.edit()
        val consentStr = jsonObject.optString("otConsentString")
        // An empty or missing otConsentString leaves the stored consent string unchanged rather
        // than clearing it.
        if (consentStr.isNotEmpty() && editor != null) {
            editor.putString("OT_CMP_OT_CONSENT_STR", consentStr)
        }
        OTLogger.debug(
            "OTCMP",
            "consent string from response - $consentStr",
        )
        // The receipt is written unconditionally; optString gives an empty string when receipt is
        // absent, and that empty value replaces the stored receipt.
        val receiptID = jsonObject.optString("receipt")
        editor?.putString("OT_CMP_CONSENT_RECEIPT", receiptID)

        val bannerData = jsonObject.optJSONObject("appConfig")
        // A null appConfig makes saveBannerConfig a no-op and also skips the global opt-out block
        // below, so both keep their stored values.
        saveBannerConfig(bannerData)

        // 2. update from app config -> globalOptOutData
        bannerData?.apply {
            // With globalOptOutData the object is stored and the DSAR UI flag is set to true only
            // when its key does not yet exist; without it the stored data becomes an empty string
            // and the flag is set to false.
            if (has("globalOptOutData")) {
                val obj = getJSONObject("globalOptOutData")
                preferences?.edit()?.putString(
                    "OT_CMP_GLOBAL_OPT_OUT_DATA",
                    obj.toString(),
                )?.apply()

                // Initialize DSAR global opt-out UI preference when data is first saved
                val preferences = GlobalOptOutDSARManager.getSharedPreference(context)
                if (!preferences.contains("OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI")) {
                    GlobalOptOutDSARManager.DsarHelper.setShouldShowGlobalOptOutUi(context, true)
                    OTLogger.log(
                        "GlobalOptOutDSARManager",
                        Log.DEBUG,
                        "DSAR initializeShouldShowGlobalOptOutUI - initialized to true (first time)",
                    )
                } else {
                    OTLogger.log(
                        "GlobalOptOutDSARManager",
                        Log.DEBUG,
                        "DSAR initializeShouldShowGlobalOptOutUI - preference already exists, skipping initialization",
                    )
                }

                OTLogger.log("OTCMP", Log.DEBUG, "Global Opt Out data saved successfully")
            } else {
                preferences?.edit()?.putString("OT_CMP_GLOBAL_OPT_OUT_DATA", "")?.apply()
                // Clear DSAR global opt-out UI preference when no data is provided
                GlobalOptOutDSARManager.DsarHelper.setShouldShowGlobalOptOutUi(context, false)
                OTLogger.log("OTCMP", Log.DEBUG, "Global Opt Out data not found, clearing saved data")
            }
        }

        // 3. update from app config -> groupsHierarchy
        jsonObject.optJSONObject("groupsHierarchy")?.let {
            // Merges into the stored parent and SDK maps rather than replacing them; see
            // mergeGroupsHierarchy.
            mergeGroupsHierarchy(it)
        }

        // 4. update from app config -> storageKeys
        val storageJson = jsonObject.optJSONObject("storageKeys")
        // Only keys starting with IAB are written through StorageKeyWriter, by JSON value type:
        // Int as an int, String as a string, Boolean as the int from ConsentAnonymity.fromFlag.
        // Other value types, such as Long, Double or nested objects, are not written.
        storageJson?.let {
            // Update saved iab status
            val storageKeyWriter = StorageKeyWriter(context).apply {
                // setup is called before the loop, so every write below goes to a prepared writer.
                setup(context)
            }
            val iabValues = storageJson.keys()
            while (iabValues.hasNext()) {
                val iabKey = iabValues.next()
                if (iabKey.startsWith("IAB")) {
                    when (val value = storageJson[iabKey]) {
                        is Int -> {
                            storageKeyWriter.writeInt(value, iabKey).also {
                                OTLogger.debug("OTCMP", "$iabKey : $value")
                            }
                        }
                        is String -> {
                            storageKeyWriter.writeString(iabKey, value).also {
                                editor?.let {
                                    // String values are also mirrored into this profile editor,
                                    // but only for the keys putIabConsentString recognises; other
                                    // IAB strings go only to StorageKeyWriter.
                                    putIabConsentString(iabKey, it, value)
                                }
                                OTLogger.debug("OTCMP", "$iabKey : $value")
                            }
                        }
                        is Boolean -> {
                            storageKeyWriter.writeInt(ConsentAnonymity.fromFlag(value), iabKey).also {
                                OTLogger.debug("OTCMP", "$iabKey : $value")
                            }
                        }
                    }
                }
                // Checked for every key, independently of the IAB branch; a non-string age gate is
                // stored as its optString text.
                if (iabKey == "OT_AgeGate") {
                    editor?.putString(
                        "OT_AgeGate",
                        storageJson.optString(iabKey),
                    )
                }
                if (iabKey == "OT_AlwaysActiveIds") {
                    // getJSONObject throws when OT_AlwaysActiveIds is not an object; that
                    // exception leaves this method before editor.apply, so the consent string,
                    // receipt and mirrored IAB strings from this call are not applied.
                    saveAlwaysActiveIds(storageJson.getJSONObject(iabKey))
                }
            }
        }

        // Single apply for everything written through this method's editor.
        editor?.apply()
    }

    /**
     * Reads both stored maps, falling back to an empty object when the string is missing or
     * malformed, lets mapGroupHierarchy add entries in place, then writes both back in one editor.
     * Keys not named by the hierarchy keep their values; named keys are overwritten.
     */
    private fun mergeGroupsHierarchy(groupsHierarchy: JSONObject) {

        val parentSubgroupMap = runCatching {
            JSONObject(
                preferences?.getString(
                    "OT_CMP_PARENT_SUBGROUP_MAP_WITH_TOGGLES",
                    "{}",
                ) ?: "{}",
            )
        }.getOrDefault(JSONObject())

        val sdkGroupMap = runCatching {
            JSONObject(
                preferences?.getString("OT_CMP_INTERNAL_SDK_GROUP_MAP", "{}") ?: "{}",
            )
        }.getOrDefault(JSONObject())

        mapGroupHierarchy(
            groupsHierarchy = groupsHierarchy,
            parentSubgroupMapWithToggles = parentSubgroupMap,
            sdkGroupMap = sdkGroupMap,
        )

        preferences?.edit()?.apply {
            putString("OT_CMP_PARENT_SUBGROUP_MAP_WITH_TOGGLES", parentSubgroupMap.toString())
            putString("OT_CMP_INTERNAL_SDK_GROUP_MAP", sdkGroupMap.toString())
            apply()
        }

        OTLogger.debug(
            "OTCMP",
            "merged groupsHierarchy into parent map: $parentSubgroupMap, sdk map: $sdkGroupMap",
        )
    }

    /**
     * A null object is a no-op. showBanner defaults to false when absent, while templateType and
     * rejectAllButtonBehavior default to empty strings and are stored as such.
     */
    @VisibleForTesting
    internal fun saveBannerConfig(bannerJsonData: JSONObject?) {
        bannerJsonData?.let {
            val shouldShow = bannerJsonData.optBoolean("showBanner")
            preferences?.edit()?.putBoolean("OT_CMP_SHOW_BANNER", shouldShow)?.apply()
            val countryCode = bannerJsonData.optString("countryCode")
            val regionCode = bannerJsonData.optString("regionCode")
            // saveGeolocation writes only when countryCode is non-empty and logs rather than
            // throws on failure.
            saveGeolocation(countryCode, regionCode)

            // Absent gcmInfo stores an empty string, which saveConsentData treats as Firebase
            // disabled.
            if (bannerJsonData.has("gcmInfo")) {
                val gcmObj = bannerJsonData.getJSONObject("gcmInfo")
                preferences?.edit()?.putString("OT_CMP_GCM_DATA", gcmObj.toString())?.apply()
            } else {
                preferences?.edit()?.putString("OT_CMP_GCM_DATA", "")?.apply()
            }

            val module = ProfileDataWriter(context)
            module.saveAppConfig(bannerJsonData)
            val templateType = bannerJsonData.optString("templateType", "")
            // This method only ever sets the IAB2V2 flag to true; a later payload with another
            // template changes OT_CMP_TEMPLATE_TYPE but not this flag.
            if (templateType == "IAB2V2") {
                preferences?.edit()?.putBoolean("IS_IAB2_V2_TEMPLATE_FLAG", true)?.apply()
            }
            preferences?.edit()?.putString("OT_CMP_TEMPLATE_TYPE", templateType)?.apply()

            val buttonBehaviour = bannerJsonData.optString("rejectAllButtonBehavior", "")

            OTLogger.debug("OTCMP", "LI Button behavior - $buttonBehaviour")

            preferences?.edit()?.putString("OT_CMP_REJECT_BUTTON_LI_BEHAVIOUR", buttonBehaviour)
                ?.apply()
        }
    }

    /**
     * Walks the purpose tree one child level deep and builds five maps in one pass: group id to
     * linked vendor count, SDK id to name, SDK ids without toggle, group id to SDK ids, and parent
     * id to child group ids. Each stored map is replaced, unlike mergeGroupsHierarchy, which adds
     * to them; grandchildren are not visited.
     */
    private fun saveGroupsFromPc(otData: String?) {
        if (otData != null) {
            // pcUIData and purposeTree are required and throw when missing; purposes may be
            // absent, giving a null array and an empty stored group list.
            val pcGroups = JSONObject(otData).getJSONObject("pcUIData").getJSONObject("purposeTree")
                .optJSONArray("purposes")
            val parentsMap = JSONObject()
            val vendorLinkMap = JSONObject()
            val groupSdksMap = JSONObject()
            val sdksIdNameMap = JSONObject()
            val publishToggleFreeSdks = JSONObject()
            var editor = preferences?.edit()

            pcGroups?.let { groups ->
                for (i in 0 until groups.length()) {
                    val purposesItem = groups.getJSONObject(i)
                    // Extract unique vendor count in inner purposes from linked ids
                    putLinkedVendorIds(vendorLinkMap, purposesItem)
                    collectCookieSdkNames(purposesItem, sdksIdNameMap, publishToggleFreeSdks)
                    //  Fetch internal sdk group id mapping

                    val subgroups = purposesItem.optJSONArray("children")
                    // Groups without a non-empty firstPartyCookies array get no SDK entry; a
                    // parent's own SDKs are mapped before its children's.
                    putGroupSdkIds(purposesItem, groupSdksMap)
                    // Parents without children are left out of parentsMap. Example: parent C2 with
                    // children C10 and C11 stores {"C2":["C10","C11"]}.
                    if (!JsonUtils.isNullOrEmpty(subgroups)) {
                        //  Parent exists
                        val jsonArray = JSONArray()
                        for (i in 0 until subgroups!!.length()) {
                            val subgroupItem = subgroups.getJSONObject(i)
                            putLinkedVendorIds(vendorLinkMap, subgroupItem)
                            putGroupSdkIds(subgroupItem, groupSdksMap)
                            collectCookieSdkNames(subgroupItem, sdksIdNameMap, publishToggleFreeSdks)
                            jsonArray.put(subgroupItem.optString("groupId"))
                        }
                        //  Map the parent to its subgroup ids
                        parentsMap.put(purposesItem.optString("groupId"), jsonArray)
                    }
                }
                // The whole purpose array, children included, is stored as is; getPcGroups reads
                // it back.
                editor?.putString("OT_CMP_PC_GROUPS", groups.toString())
            }
            // Covers both a missing and an empty purposes array, so OT_CMP_PC_GROUPS holds an
            // array in either case.
            if (JsonUtils.isNullOrEmpty(pcGroups) && editor != null) {
                //  Else put empty array
                editor.putString("OT_CMP_PC_GROUPS", JSONArray().toString())
            }
            editor?.putString(
                "OT_VENDOR_COUNT_FOR_CATEGORIES",
                vendorLinkMap.toString(),
            )
            // Update SDK id - name map
            editor?.putString(
                "OT_CMP_SDKS_ID_NAME_MAP",
                sdksIdNameMap.toString(),
            )
            // Update SDK groups having no toggle
            editor?.putString(
                "OT_CMP_NO_TOGGLE_SDKS",
                publishToggleFreeSdks.toString(),
            )

            // Replaces the stored SDK group map; a groupsHierarchy in a later saveAppConfigData
            // call can add to it again.
            editor?.putString("OT_CMP_INTERNAL_SDK_GROUP_MAP", groupSdksMap.toString())

            //  Add parents and subgroups to the editor
            editor?.putString("OT_CMP_PARENT_SUBGROUP_MAP_WITH_TOGGLES", parentsMap.toString())

            OTLogger.debug("OTCMP", "save vendor count map: $vendorLinkMap")
            OTLogger.debug("OTCMP", "save sdks : $sdksIdNameMap")
            OTLogger.debug("OTCMP", "save sdk map with groups : $groupSdksMap")
            OTLogger.debug("OTCMP", "save parent - child map with toggles : $parentsMap")
            editor?.apply()
        }
    }

    /**
     * Saves group, SDK, LI and UCP consent maps from the storage keys of [otDataValue].
     * @param isConsentLoggingFlow whether only changed consents are persisted
     * @param persistConsents whether the consents are handed to the consent persister
     */
    private fun saveConsentAndSdkMap(
        otDataValue: String?,
        isConsentLoggingFlow: Boolean,
        persistConsents: Boolean,
    ) {
        // Null or empty input stores nothing, and in that case default SDK ids are not persisted
        // even in the logging flow.
        if (otDataValue == null || otDataValue.isEmpty()) {
            return
        }
        // Non-empty text that is not a JSON object throws JSONException to the caller.
        val jsonObject = JSONObject(otDataValue)
        val storageKeysJSON = jsonObject.optJSONObject("storageKeys")
        // A missing or empty storageKeys returns here, before the UCP hierarchy step, so
        // ucPurposesData is ignored in that case too.
        if (JsonUtils.isNullOrEmpty(storageKeysJSON)) {
            return
        }
        val groupConsentJson = storageKeysJSON?.optJSONObject("OT_GroupConsents")

        // Updating PC consent value for each group id.
        val editor = preferences!!.edit()

        // Update SDK id - consent value
        storageKeysJSON?.optJSONObject("OT_SdkConsents")?.let {
            // The SDK consent map is stored whether or not group consents are present.
            editor.putString("OT_CMP_SDK_IDS", it.toString())
            OTLogger.debug(
                "OTCMP",
                "save sdk id with status: $it",
            )
        }
        val consentPersister = ConsentPersister(context)
        // Both the stored consent map and the last consented date change only when
        // OT_GroupConsents is non-empty.
        if (!JsonUtils.isNullOrEmpty(groupConsentJson)) {
            if (isConsentLoggingFlow) {
                // In the logging flow only groups whose value differs from the stored map are
                // collected, and only when a stored map and a last consented date both exist;
                // groups the age gate rejects are dropped. Example: stored {C1:1,C2:0} and
                // incoming {C1:1,C2:1} collect {C2:1}; a group absent from the stored map compares
                // against -1 and so counts as changed.
                var saveUserGivenConsent = JSONObject()
                var prevMap = preferences!!.getString("OT_CMP_CONSENT_STATUS_MAP", "")
                val lastConsentDate = preferences!!.getString("OT_CMP_LAST_CONSENTED_DATE", "")
                if (!prevMap.isNullOrEmpty() && !lastConsentDate.isNullOrEmpty()) {
                    val prevMapJSON = JSONObject(prevMap)
                    groupConsentJson?.let {
                        val groupKeys = it.keys()
                        while (groupKeys.hasNext()) {
                            val key = groupKeys.next()
                            // getInt throws JSONException when a group value is not a number, and
                            // nothing in this method catches it.
                            val value = it.getInt(key)
                            if (prevMapJSON.optInt(key, -1) != value) {
                                if (ageGateStore.value.isConsentAllowed(key)) {
                                    saveUserGivenConsent.put(key, value)
                                }
                            }
                        }
                    }
                }
                // An empty stored date replaces the diff with the full incoming map; this path
                // bypasses the age-gate filter, and the diff loop above has already been skipped
                // because it needs a non-empty date.
                if (lastConsentDate != null && lastConsentDate.isEmpty() && groupConsentJson != null) {
                    saveUserGivenConsent = groupConsentJson
                }

                // The consent persister is fed only when persistConsents is true.
                // saveConsentData passes isConsentLoggingFlow for this, and saveBannerData and
                // saveUcpData pass false, so they only update the stored maps.
                if (persistConsents) {
                    // Persist latest consent JSON and SDK IDs
                    if (saveUserGivenConsent.length() > 0) {
                        consentPersister.saveConsentStatus(saveUserGivenConsent)
                    }
                    // SDK consents are handed over in full, not diffed against earlier values.
                    storageKeysJSON?.optJSONObject("OT_SdkConsents")?.let {
                        consentPersister.saveConsentStatus(it)
                    }
                }
            } else {
                // In non-consent-logging flow, persist the received consents as they are
                if (persistConsents) {
                    // Outside the logging flow the whole SDK and group maps are persisted without
                    // comparison or age-gate check.
                    storageKeysJSON?.optJSONObject("OT_SdkConsents")?.let {
                        consentPersister.saveConsentStatus(it)
                    }
                    groupConsentJson?.let {
                        consentPersister.saveConsentStatus(it)
                    }
                }
            }

            // Save last consented date
            storageKeysJSON?.let {
                // optString gives an empty string when OT_LastConsentedDate is absent, which makes
                // the next logging flow persist the full group map again.
                editor.putString(
                    "OT_CMP_LAST_CONSENTED_DATE",
                    it.optString("OT_LastConsentedDate"),
                )
            }

            // Update previous consent value as well
            editor.putString(
                "OT_CMP_CONSENT_STATUS_MAP",
                groupConsentJson.toString(),
            )
            OTLogger.debug("OTCMP", "saved consent map with status: $groupConsentJson")
        }

        // Save LI map
        val liStorageKeysJSON = storageKeysJSON?.optJSONObject("OT_GroupLIConsents")
        OTLogger.debug("OTCMP_DEBUG", "saveConsentAndSDKMap isConsentLoggingFlow=$isConsentLoggingFlow")

        // The LI map is saved whether or not group consents were present, through the same editor.
        liStorageKeysJSON?.let {
            // Update previous consent value as well
            editor.putString("OT_CMP_LI_STATUS_MAP", it.toString())
            OTLogger.debug("OTCMP", "save leg int purpose ids: $it")
        }

        // Applied before the UCP steps, so the group, SDK and LI maps are written even if the UCP
        // handling below throws.
        editor.apply()

        // --- UCP: save hierarchy from ucPurposesData and parse consent from storageKeys ---
        saveUcpPurposeHierarchy(jsonObject.optJSONObject("ucPurposesData"))

        // Each UCP purpose is normalised in place before saving: userConsentStatus falls back to
        // consentStatus, and userConsentOptions is narrowed to the option keys present in options.
        val ucpConsentJson = storageKeysJSON?.optJSONObject("OT_UCPConsents")
        if (!JsonUtils.isNullOrEmpty(ucpConsentJson)) {
            // Add fields
            val ucpPurposeIds = ucpConsentJson!!.names()!!
            // names() is non-null here because the object was checked non-empty just above.
            for (i in 0 until ucpPurposeIds.length()) {
                val purposeId = ucpPurposeIds[i].toString()
                val ucpObj = ucpConsentJson.getJSONObject(purposeId)
                // Example: {consentStatus:1} without userConsentStatus gains userConsentStatus:1;
                // with consentStatus missing too, optInt gives 0.
                if (!ucpObj.has("userConsentStatus")) {
                    ucpObj.put("userConsentStatus", ucpObj.optInt("consentStatus"))
                }

                val optionsJson = ucpObj.optJSONObject("options")
                // A missing userConsentOptions is filled with options, which may be null; org.json
                // removes the key when put is given null.
                if (!ucpObj.has("userConsentOptions")) {
                    ucpObj.put("userConsentOptions", optionsJson)
                } else if (!JsonUtils.isNullOrEmpty(optionsJson)) {
                    // Option keys that no longer appear in options are dropped from the user's
                    // choices, and new ones take the config value. Example: options {a:1,b:0} and
                    // userConsentOptions {a:0,c:1} give {a:0,b:0}.
                    val userOptions = ucpObj.optJSONObject("userConsentOptions")
                    val activeOptions = JSONObject()
                    val iterator = optionsJson!!.keys()
                    // put all the options which are part of the banner config
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        if (!JsonUtils.isNullOrEmpty(userOptions) && userOptions!!.has(key)) {
                            activeOptions.put(key, userOptions[key])
                        } else {
                            activeOptions.put(key, optionsJson[key])
                        }
                        ucpObj.put("userConsentOptions", activeOptions)
                    }
                }
            }
            OTLogger.debug("OTCMP", "UCP consent saved as $ucpConsentJson")
            // Written with a second apply on the same editor, after every purpose object has been
            // normalised.
            editor.putString("OT_CMP_UCP_CONSENT_STATUS", ucpConsentJson.toString())
            editor.apply()
        }

        // Default SDK ids from CmpConfig are persisted in the logging flow even when the payload
        // had no group consents, provided storageKeys was non-empty.
        if (isConsentLoggingFlow) {
            // Save default SDK ids
            consentPersister.saveConsentStatus(CmpConfig.getDefaultSdkIds())
        }
    }

    /**
     * Builds purpose id to custom preference id to option id array from ucPurposesData.purposes.
     * Purposes without customPreferences are skipped; a custom preference without options is left
     * out, but its purpose still gets an entry. Example: purpose P1 with preference CP1 holding
     * options O1 and O2 gives {"P1":{"CP1":["O1","O2"]}}. Without purposes nothing is written and
     * the previous hierarchy stays.
     */
    private fun saveUcpPurposeHierarchy(ucPurposesData: JSONObject?) {
        if (!JsonUtils.isNullOrEmpty(ucPurposesData)) {
            if (ucPurposesData!!.has("purposes")) {
                val purposes = ucPurposesData.optJSONArray("purposes")!!
                val hierarchy = JSONObject()
                for (i in 0 until purposes.length()) {
                    val purpose = purposes.getJSONObject(i)
                    val purposeId = purpose.optString("id")
                    val customPrefs = purpose.optJSONArray("customPreferences")
                    val customPrefMap = JSONObject()

                    if (customPrefs == null || JsonUtils.isNullOrEmpty(customPrefs)) {
                        continue
                    }
                    for (j in 0 until customPrefs.length()) {
                        val customPref = customPrefs.getJSONObject(j)
                        val customPrefId = customPref.optString("id")
                        val options = customPref.optJSONArray("options")
                        if (!JsonUtils.isNullOrEmpty(options)) {
                            val optionIds = JSONArray()
                            for (k in 0 until options!!.length()) {
                                val option = options.getJSONObject(k)
                                optionIds.put(option.optString("id"))
                            }
                            customPrefMap.put(customPrefId, optionIds)
                        }
                    }

                    hierarchy.put(purposeId, customPrefMap)
                }
                // The hierarchy is written to the active profile preferences, where it is read.
                preferences?.edit()
                    ?.putString("OT_CMP_UCP_HIERARCHY", hierarchy.toString())?.apply()
                OTLogger.debug("OTCMP", "saveUCPurposeHierarchyData: $hierarchy")
            }
        }
    }

    /**
     * Returns null when there is no store, no stored prompts or unparsable text; parse errors are
     * logged, not thrown.
     */
    fun getPromptsData(): JSONObject? {
        return preferences?.let {
            val promptsJsonString = it.getString("OT_CMP_PROMPTS_DATA", null)
            if (!promptsJsonString.isNullOrEmpty()) {
                try {
                    JSONObject(promptsJsonString)
                } catch (e: JSONException) {
                    OTLogger.error("OTCMP", "Error parsing prompts data: ${e.message}")
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * Writes the location under key 2 only for a non-empty country; region may be null. Any
     * exception is logged and swallowed, so saveBannerConfig continues after a storage failure.
     */
    private fun saveGeolocation(countryCode: String?, regionCode: String?) {
        try {
            countryCode?.let { code ->
                if (code.isNotEmpty()) {
                    GeolocationStorage(context).saveLocation(code, 2, regionCode)
                        ?.let { geoData ->
                            OTLogger.info(
                                "OneTrust",
                                "Geolocation - country: ${geoData.country} , region: ${geoData.state}",
                            )
                        }
                }
            }
        } catch (e: Exception) {
            OTLogger.error(
                "NetworkRequestHandler",
                "Error while saving geolocation ${e.message}",
            )
        }
    }

    /**
     * Builds a per-purpose {status, custom_preferences} payload from UCP consents and the saved
     * hierarchy, then hands it to ConsentPersister.broadcastConsents. Only option ids listed in
     * the hierarchy are sent, grouped by custom preference id. Example: hierarchy
     * {P1:{CP1:[O1,O2]}} with userConsentOptions {O1:1,O3:0} sends
     * {P1:{status:s,custom_preferences:{CP1:{O1:1}}}}. JSON errors are logged and nothing is
     * broadcast.
     */
    private fun broadcastUcpConsents(ucpConsent: JSONObject) {
        try {
            val hierarchyStr = preferences?.getString("OT_CMP_UCP_HIERARCHY", "")
            val hierarchy = if (!hierarchyStr.isNullOrEmpty()) {
                JSONObject(hierarchyStr)
            } else {
                JSONObject()
            }
            val broadcastJson = JSONObject()
            // An empty consent object has no names and returns without broadcasting.
            val purposeIds = ucpConsent.names() ?: return
            for (i in 0 until purposeIds.length()) {
                val purposeId = purposeIds.getString(i)
                // Entries that are not objects are skipped.
                val purposeObj = ucpConsent.optJSONObject(purposeId) ?: continue
                val statusObj = JSONObject()
                // Extract only status and out going options. discard customPreferences
                val status =
                    if (purposeObj.has("userConsentStatus")) {
                        // With neither status field present, optInt gives 0.
                        purposeObj.optInt("userConsentStatus")
                    } else {
                        purposeObj.optInt("consentStatus")
                    }
                statusObj.put("status", status)

                // userConsentOptions takes precedence over options, as the user's status does.
                val activeOptions =
                    purposeObj.optJSONObject("userConsentOptions")
                        ?: purposeObj.optJSONObject("options")
                val customPrefsHierarchyForPurpose = hierarchy.optJSONObject(purposeId)
                //  checking if any custom preferences are in the incoming payload
                if (JsonUtils.isNullOrEmpty(activeOptions) || JsonUtils.isNullOrEmpty(customPrefsHierarchyForPurpose)) {
                    // With no active options or no hierarchy entry for this purpose, only the
                    // status is sent.
                    broadcastJson.put(purposeId, statusObj)
                    continue
                }
                // flattenedOptions has cpid to option ids map for the purpose
                val flattenedOptions = JSONObject()
                val customPreferenceIds = customPrefsHierarchyForPurpose!!.names()
                if (customPreferenceIds != null) {
                    for (j in 0 until customPreferenceIds.length()) {
                        val cpId = customPreferenceIds.getString(j)
                        val optionIdsArray = customPrefsHierarchyForPurpose.optJSONArray(cpId) ?: continue
                        val activeOptionsInCpId = JSONObject()
                        for (m in 0 until optionIdsArray.length()) {
                            val optionId = optionIdsArray.getString(m)
                            // activeOptions is non-null here because the null or empty case
                            // continued above; non-integer option values become 0 through optInt.
                            if (activeOptions!!.has(optionId)) {
                                activeOptionsInCpId.put(optionId, activeOptions.optInt(optionId))
                            }
                        }
                        //  add to flattened map only when cpId has any active options
                        if (activeOptionsInCpId.length() > 0) {
                            flattenedOptions.put(cpId, activeOptionsInCpId)
                        }
                    }
                }

                //  at least one custom preference id->active options map is added for the purpose
                if (flattenedOptions.length() > 0) {
                    // A purpose whose options match none of the hierarchy ids is still sent, with
                    // status only.
                    statusObj.put("custom_preferences", flattenedOptions)
                }
                broadcastJson.put(purposeId, statusObj)
            }
            // An empty result sends no broadcast.
            if (broadcastJson.length() > 0) {
                val consentPersister = ConsentPersister(context)
                consentPersister.broadcastConsents(broadcastJson)
                OTLogger.debug("OTCMP", "UCP: dispatched broadcast from API response: $broadcastJson")
            }
        } catch (e: JSONException) {
            OTLogger.error("OTCMP", "UCP: error building broadcast from API response: ${e.message}")
        }
    }

    /**
     * A non-empty generalVendors object is stored and marks general vendors active, and
     * showTogglesForGeneralVendors is copied from vendorListUIData.general when that key exists.
     * An absent or empty generalVendors marks them inactive but leaves the stored
     * OT_CMP_ACTIVE_GENERAL_VL as it was.
     */
    private fun saveGeneralVendors(jsonObject: JSONObject) {
        val general = "generalVendors"
        if (jsonObject.has(general)) {
            jsonObject.getJSONObject(general).let { generalObj ->
                if (!JsonUtils.isNullOrEmpty(generalObj)) {
                    OTLogger.debug("OTCMP", "parse general VendorData: $generalObj")
                    preferences!!.edit()
                        .putString("OT_CMP_ACTIVE_GENERAL_VL", generalObj.toString())
                        .apply()
                    CmpPreferences(
                        context,
                    ).profilePrefs.isGeneralVendorsActive = true
                    if (jsonObject.has("vendorListUIData")) {
                        jsonObject.getJSONObject("vendorListUIData").let { vendorListUIData ->
                            if (vendorListUIData.has("general")) {
                                vendorListUIData.getJSONObject("general").let { generalObj ->
                                    if (generalObj.has("showTogglesForGeneralVendors")) {
                                        CmpPreferences(
                                            context,
                                        ).profilePrefs.setShowTogglesForGeneral(
                                            generalObj.optBoolean(
                                                "showTogglesForGeneralVendors",
                                                false,
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    CmpPreferences(context).profilePrefs.isGeneralVendorsActive = false
                }
            }
        } else {
            CmpPreferences(context).profilePrefs.isGeneralVendorsActive = false
        }
    }

    /**
     * Stores googleVendors.vendors and enables Google vendors when that object is non-empty; an
     * empty, missing or absent list calls clearGoogleVendors instead.
     */
    private fun saveGoogleVendors(jsonObject: JSONObject) {
        val googleVendors = "googleVendors"
        if (jsonObject.has(googleVendors)) {
            jsonObject.getJSONObject(googleVendors).let {
                val vendors = it.optJSONObject("vendors")
                if (!JsonUtils.isNullOrEmpty(vendors)) {
                    OTLogger.debug("OTCMP", "parse google VendorData: $vendors")
                    preferences!!.edit()
                        .putString("OT_CMP_ACTIVE_GOOGLE_VL", vendors.toString())
                        .apply()
                    // Enable the Google vendors feature
                    CmpUiPreferences(context)
                        .setGoogleVendorsEnabled(context)
                } else {
                    clearGoogleVendors()
                }
            }
        } else {
            // No Google vendor list in the data: clear the stored list and the enabled state
            clearGoogleVendors()
        }
    }

    /**
     * Removes the stored Google vendor list from this instance's store, then resolves a profile
     * store with the same branching as the preferences initializer, and removes the enabled-state
     * key there and in the UI preferences.
     */
    fun clearGoogleVendors() {
        preferences?.edit()?.remove("OT_CMP_ACTIVE_GOOGLE_VL")?.apply()
        val mainPrefs = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER",
            Context.MODE_PRIVATE,
        )
        var defaultPreferences: SharedPreferences? = null
        var multiProfEnabled = false
        var multiProfilePreferences: SharedPreferences? = null

        run {
            // check for profile data storage
            if (CmpConfig.isCmpEnabled) {
                val preferencesFactory = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
                val main = preferencesFactory.preferences
                multiProfEnabled = PreferenceHelper.getBoolean(false, main, "OT_ENABLE_MULTI_PROFILE")
                if (multiProfEnabled) {
                    val activeProfileId = mainPrefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")

                    multiProfilePreferences = MultiProfilePreferences(context, mainPrefs, activeProfileId)
                    return@run // return early on registering for multiple profile storage
                }
            }
            val preferencesFactory = if (CmpConfig.isCmpEnabled) {
                PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            } else {
                PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
            }
            val main = preferencesFactory.preferences
            multiProfEnabled = PreferenceHelper.getBoolean(false, main, "OT_ENABLE_MULTI_PROFILE")
            if (multiProfEnabled) {
                val activeProfileId = mainPrefs.getString("OT_ACTIVE_PROFILE_ID", "")

                defaultPreferences = ProfilePreferences(context, mainPrefs, activeProfileId)
            }
        }

        val profilePreferences : SharedPreferences?=if (CmpConfig.isCmpEnabled && multiProfEnabled) {
            multiProfilePreferences
        } else if (multiProfEnabled) {
            defaultPreferences
        } else {
            mainPrefs // If multi profile is not enabled use main prefs.
        }
        // The non-null assertion depends on the chosen branch having assigned its handle.
        profilePreferences!!.edit().remove("OT_GOOGLE_VENDORS_ENABLED_STATE").apply()
        CmpUiPreferences(context).profilePreferences.preferences.edit().remove("OT_CMP_GOOGLE_VENDORS_ENABLED_STATE").apply()
    }

    /**
     * Without iab2V2Vendors nothing is written and the earlier IAB data stays. Otherwise vendors
     * replaces OT_CMP_ACTIVE_VL when present, and the vendor-details purpose list is rebuilt from
     * whichever of purposes, specialPurposes, specialFeatures and features exist; none of them
     * stores {}. Data categories are written only when present, so stale ones remain otherwise.
     */
    private fun saveIabVendors(jsonObject: JSONObject) {
        val vendorsKey = "iab2V2Vendors"
        if (jsonObject.has(vendorsKey)) {
            jsonObject.getJSONObject(vendorsKey).let { vendor ->
                if (vendor.has("vendors")) {
                    vendor.getJSONObject("vendors").let {
                        OTLogger.debug("OTCMP", "parse IAB VendorData: $it")
                        preferences!!.edit()
                            .putString("OT_CMP_ACTIVE_VL", it.toString())
                            .apply()
                    }
                }

                val purposeListObj = JSONObject()
                val purposesObj = vendor.optJSONObject("purposes")
                if (purposesObj != null) {
                    purposeListObj.put("purposes", purposesObj)
                }

                val specialPurposesObj = vendor.optJSONObject("specialPurposes")
                if (specialPurposesObj != null) {
                    purposeListObj.put("specialPurposes", specialPurposesObj)
                }

                val specialFeaturesObj = vendor.optJSONObject("specialFeatures")
                if (specialFeaturesObj != null) {
                    purposeListObj.put("specialFeatures", specialFeaturesObj)
                }

                val featuresObj = vendor.optJSONObject("features")
                if (featuresObj != null) {
                    purposeListObj.put("features", featuresObj)
                }

                preferences!!.edit().putString(
                    "OT_CMP_PURPOSE_LIST_FOR_VENDOR_DETAILS",
                    purposeListObj.toString(),
                ).apply()

                if (vendor.has("iabDataCategories")) {
                    preferences!!.edit().putString(
                        "OT_CMP_DATA_DECLARATION_CATEGORIES",
                        vendor.getJSONObject("iabDataCategories").toString(),
                    ).apply()
                }
            }
        }
    }

    /**
     * Chooses the profile key that mirrors an IAB string, matching case-insensitively. Four keys
     * keep their own name, IABGPP_TCFEU2_AddtlConsent is stored as IABTCF_AddtlConsent, and any
     * other key is not mirrored. Example: "iabtcf_tcstring" matches and is stored under that same
     * lowercase name. When both additional-consent keys arrive, the one the storageKeys iterator
     * yields last wins.
     */
    private fun putIabConsentString(iabKey: String, editor: SharedPreferences.Editor, value: String) {
        val prefKey = when {
            iabKey.equals("IABTCF_TCString", true) ||
                iabKey.equals("IABGPP_2_String", true) ||
                iabKey.equals("IABGPP_HDR_GppString", true) ||
                iabKey.equals("IABTCF_AddtlConsent", true)
            -> {
                iabKey
            }
            iabKey.equals("IABGPP_TCFEU2_AddtlConsent", true) -> {
                // Match iab key and save value under different key.
                "IABTCF_AddtlConsent"
            }

            else -> null
        }

        // Save key-value to disk
        prefKey?.let {
            editor.putString(prefKey, value)
            if (iabKey.equals("IABGPP_HDR_GppString", true)) {
                OTLogger.debug("OTCMP", "Gpp string: $value ")
            }
        }
    }

    /**
     * Turns the groups and sdks id arrays into maps with the value 2 for every id; a missing array
     * gives an empty map that still replaces the stored one. Example: {groups:["C1"],sdks:[]}
     * stores {"C1":2} and {}. Ids are stored by their toString, and every error is logged and
     * swallowed.
     */
    private fun saveAlwaysActiveIds(jsonObj: JSONObject) {
        try {
            val groupsArray = jsonObj.optJSONArray("groups")
            val sdksArray = jsonObj.optJSONArray("sdks")

            val activeGroups = JSONObject()
            val activeSdks = JSONObject()

            // Create maps with IDs as keys and 2 as values
            groupsArray?.let { array ->
                for (i in 0 until array.length()) {
                    val groupId = array.get(i).toString()
                    activeGroups.put(groupId, 2)
                }
            }
            sdksArray?.let { array ->
                for (i in 0 until array.length()) {
                    val sdkId = array.get(i).toString()
                    activeSdks.put(sdkId, 2)
                }
            }
            preferences?.let { prefs ->
                val editor = prefs.edit()
                editor.putString("OT_CMP_ALWAYS_ACTIVE_GROUPS", activeGroups.toString())
                editor.putString("OT_CMP_ALWAYS_ACTIVE_SDKS", activeSdks.toString())
                editor.apply()
            }

            OTLogger.debug("OTCMP", "save always active groups : $activeGroups")
            OTLogger.debug("OTCMP", "save always active SDKs : $activeSdks")
        } catch (e: JSONException) {
            OTLogger.error("OTCMP", "JSON parsing error in always active IDs: ${e.message}")
        } catch (e: Exception) {
            OTLogger.error("OTCMP", "Unexpected error in always active IDs: ${e.message}")
        }
    }

    /**
     * Saves consent, LI and SDK maps from PC data (otData string) to local preferences.
     * @param otData String of PC Data received from the server.
     */
    private fun saveConsentMapsFromPc(otData: String) {
        // Copies the group, LI and SDK maps from PC storageKeys, replacing each stored map only
        // when present. Any exception, including a missing store at the non-null assertion, is
        // logged and swallowed, so savePcData does not fail here.
        try {
            val pcObject = JSONObject(otData)
            val storageKeysJSON = pcObject.optJSONObject("storageKeys")

            if (JsonUtils.isNullOrEmpty(storageKeysJSON)) {
                return
            }

            preferences!!.let { prefs ->
                val editor = prefs.edit()

                // Save Consent Status Map
                storageKeysJSON?.optJSONObject("OT_GroupConsents")?.let { groupConsentJson ->
                    editor.putString("OT_CMP_CONSENT_STATUS_MAP", groupConsentJson.toString())
                    OTLogger.debug("OTCMP", "PC save consent map: $groupConsentJson")
                }

                // Save LI Status Map
                storageKeysJSON?.optJSONObject("OT_GroupLIConsents")?.let { liGroupConsentJson ->
                    editor.putString("OT_CMP_LI_STATUS_MAP", liGroupConsentJson.toString())
                    OTLogger.debug("OTCMP", "PC save LI map: $liGroupConsentJson")
                }

                // Save SDK IDs
                storageKeysJSON?.optJSONObject("OT_SdkConsents")?.let { sdkIdsJson ->
                    editor.putString("OT_CMP_SDK_IDS", sdkIdsJson.toString())
                    OTLogger.debug("OTCMP", "PC save SDK map: $sdkIdsJson")
                }
                editor.apply()
            }
        } catch (e: Exception) {
            OTLogger.error("OTCMP", "Error saving consent, LI and SDK maps from PC data: ${e.message}")
        }
    }

    /**
     * Returns all groups from preference center
     */
    fun getPcGroups(): JSONArray {
        // Returns an empty array when nothing is stored; malformed stored text throws
        // JSONException.
        var pcGroups = JSONArray()
        val otPcData = preferences?.getString("OT_CMP_PC_GROUPS", "")
        if (!otPcData.isNullOrEmpty()) {
            pcGroups = JSONArray(otPcData)
        }
        return pcGroups
    }

    /**
     * Gets banner as JSONObject
     */
    fun getBannerJson(): JSONObject { // return json object if possible
        // An empty stored banner gives an empty object; malformed text throws JSONException.
        val otData: String = getBannerData()
        return if (otData.isEmpty()) {
            JSONObject()
        } else {
            JSONObject(otData)
        }
    }

    /**
     * Gets banner as string
     */
    fun getBannerData(): String { // return string value from prefs
        return preferences?.getString("OT_CMP_BANNER_DATA", "") ?: ""
    }

    /**
     * Read from the same main file that the preferences initializer reads the active profile id
     * from.
     */
    fun getActiveProfileId(): String {
        return context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            .getString("OT_ACTIVE_PROFILE_ID", "") ?: ""
    }

    /**
     * Uses banner JSON when CMP config exists, otherwise PC data, and returns appConfig's
     * bannerReasonCode and bannerReason; a missing code gives 0 and a missing reason an empty
     * string.
     */
    fun getUiDisplayReason(context: Context, isCMPOTConfigExist: Boolean): OTUIDisplayReason {
        // get appconfig object from respective json
        val jsonObject = if (isCMPOTConfigExist) getBannerJson() else getPcData()

        // Default reason with code -1 and the render error message, used when appConfig is missing.
        var uiDisplayReason =
            OTUIDisplayReason(-1, context.getString(R.string.str_ot_renderui_error_msg))
        if (!JsonUtils.isNullOrEmpty(jsonObject) && !JsonUtils.isNullOrEmpty(jsonObject.optJSONObject("appConfig"))) {
            val appConfigJson = jsonObject.getJSONObject("appConfig")
            uiDisplayReason = OTUIDisplayReason(
                appConfigJson.optInt("bannerReasonCode"),
                appConfigJson.optString("bannerReason"),
            )
        }
        return uiDisplayReason
    }

    /**
     * An empty stored value gives {}; malformed text throws, and a missing store fails at the
     * non-null assertion.
     */
    fun getPcData(): JSONObject {
        val pcData = preferences!!.getString("OT_CMP_PC_DATA", "")
        return if (!pcData.isNullOrEmpty()) {
            JSONObject(pcData)
        } else {
            JSONObject()
        }
    }

    fun getVendorData(): String {
        return preferences?.getString("OT_CMP_VENDOR_DATA", "") ?: ""
    }

    /**
     * Parse errors are logged and give an empty object, the same result as an absent list.
     */
    fun getGoogleVendorsData(): JSONObject {
        try {
            val data: String? = preferences!!.getString("OT_CMP_ACTIVE_GOOGLE_VL", "")
            if (!StringUtils.isNullOrEmpty(data)) {
                return JSONObject(data!!)
            }
        } catch (e: JSONException) {
            OTLogger.error(
                "OneTrust",
                "error while getting culture data json on getGoogleVendorsData, err: ${e.message}",
            )
        }
        return JSONObject()
    }

    fun getGeneralVendorsData(): JSONObject {
        try {
            val data: String? = preferences!!.getString("OT_CMP_ACTIVE_GENERAL_VL", "")
            if (!StringUtils.isNullOrEmpty(data)) {
                return JSONObject(data!!)
            }
        } catch (e: JSONException) {
            OTLogger.error(
                "OneTrust",
                "error while getting culture data json on getGeneralVendorsData, err: ${e.message}",
            )
        }
        return JSONObject()
    }

    /**
     * Hands the saved consent status map and SDK id map to the consent persister.
     */
    fun applySavedConsents() {
        // An empty consent map is not handed over, while an SDK map is handed over even when
        // empty; malformed stored text throws JSONException.
        val consentPersister = ConsentPersister(context)
        val sdkIds = preferences!!.getString("OT_CMP_SDK_IDS", "")
        val consentStatusMap = preferences!!.getString("OT_CMP_CONSENT_STATUS_MAP", "")
        val sdkIdsJson = if (!sdkIds.isNullOrEmpty()) JSONObject(sdkIds) else null
        val consentStatusJson = if (!consentStatusMap.isNullOrEmpty()) JSONObject(consentStatusMap) else null
        if (consentStatusJson != null && consentStatusJson.length() > 0) {
            consentPersister.saveConsentStatus(consentStatusJson)
        }
        if (sdkIdsJson != null) {
            consentPersister.saveConsentStatus(sdkIdsJson)
        }
    }

    fun flushOfflineData() {
        // The flag is read before anything is saved, and it is cleared at the end whether or not
        // data was reloaded or parsing failed.
        val wasDataFromOfflineSource = isDataFromOfflineSource()

        if (wasDataFromOfflineSource) {
            // Try to obtain PC and Vendor data from global offline payload first
            var pcDataToSave: String = ""
            var vendorDataToSave: String = ""
            val mainSharedPref = context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                Context.MODE_PRIVATE,
            )
            val globalOfflinePayload = mainSharedPref
                .getString("OT_CMP_OFFLINE_DATA_PAYLOAD", "") ?: ""

            // Each part is taken only when it is an object; a missing part stays an empty string.
            if (globalOfflinePayload.isNotEmpty()) {
                try {
                    val offlinePayloadJson = JSONObject(globalOfflinePayload)
                    pcDataToSave = offlinePayloadJson.optJSONObject("preferenceCenterData")?.toString() ?: ""
                    vendorDataToSave = offlinePayloadJson.optJSONObject("vendorListData")?.toString() ?: ""
                } catch (e: JSONException) {
                    OTLogger.error(
                        "otSDKCMPFlowLog",
                        "Error parsing global offline payload: ${e.message}",
                    )
                }
            }
            // Fall back to existing PC/Vendor data in the main preferences
            if (pcDataToSave.isEmpty() && vendorDataToSave.isEmpty()) {
                // The fallback runs only when both parts are empty, so when the payload supplied
                // one part the other is not taken from the main file.
                val mainPrefs = context.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                    Context.MODE_PRIVATE,
                )
                pcDataToSave = mainPrefs.getString("OT_CMP_PC_DATA", "") ?: ""
                vendorDataToSave = mainPrefs.getString("OT_CMP_VENDOR_DATA", "") ?: ""
            }
            // Save PC data if we have it

            if (pcDataToSave.isNotEmpty()) {
                try {
                    // storageKeys, appConfig and otConsentString are stripped so savePcData does
                    // not overwrite consent maps, banner config or the consent string; a
                    // JSONException from savePcData, such as a missing pcUIData, is caught by this
                    // same handler after the raw string was stored.
                    val pcDataJson = JSONObject(pcDataToSave)
                    if (pcDataJson.has("storageKeys")) {
                        pcDataJson.remove("storageKeys")
                    }
                    if (pcDataJson.has("appConfig")) {
                        pcDataJson.remove("appConfig")
                    }
                    if (pcDataJson.has("otConsentString")) {
                        pcDataJson.remove("otConsentString")
                    }
                    // Save the data to profile preferences
                    savePcData(pcDataJson.toString(), null)
                    OTLogger.debug(
                        "otSDKCMPFlowLog",
                        "Saved offline PC data to profile preferences after online banner fetch",
                    )
                } catch (e: JSONException) {
                    OTLogger.error("otSDKCMPFlowLog", "Error parsing offline PC data: ${e.message}")
                }
            }
            // Save Vendor data if we have it
            if (vendorDataToSave.isNotEmpty()) {
                try {
                    // Stripped the same way, so saveVendorData's app-config step changes neither
                    // the consent string nor the banner config.
                    val vendorJson = JSONObject(vendorDataToSave)
                    // Remove storageKeys, appConfig, and otConsentString if present
                    if (vendorJson.has("storageKeys")) {
                        vendorJson.remove("storageKeys")
                    }
                    if (vendorJson.has("appConfig")) {
                        vendorJson.remove("appConfig")
                    }
                    if (vendorJson.has("otConsentString")) {
                        vendorJson.remove("otConsentString")
                    }

                    // Save the data to profile preferences
                    saveVendorData(
                        vendorJson.toString(),
                        null,
                    )
                    OTLogger.debug(
                        "otSDKCMPFlowLog",
                        "Saved offline Vendor data to profile preferences after online banner fetch",
                    )
                } catch (e: JSONException) {
                    OTLogger.error("otSDKCMPFlowLog", "Error parsing offline Vendor data: ${e.message}")
                }
            }
        }

        // Reset the offline flag
        preferences?.edit()?.putBoolean("OT_CMP_DATA_FROM_OFFLINE_SOURCE", false)?.apply()
    }

    // Whether the cached data came from an offline source
    internal fun isDataFromOfflineSource(): Boolean {
        return preferences?.getBoolean("OT_CMP_DATA_FROM_OFFLINE_SOURCE", false) ?: false
    }

    /** Keeps the app-supplied offline payload app-wide, in the main preferences file, for profile seeding. */
    fun saveOfflineDataPayload(payload: String) {
        context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            .edit().putString("OT_CMP_OFFLINE_DATA_PAYLOAD", payload).apply()
    }

    /**
     * Stores the raw text and sync time, and for non-empty text runs saveAppConfigData before
     * parsing. The three vendor helpers run even for null or empty input, which passes {}: IAB
     * data stays, Google vendors are cleared and general vendors marked inactive.
     */
    fun saveVendorData(vendorData: String?, oTPublishersHeadlessSDK: OTPublishersHeadlessSDK?) {
        preferences?.edit()?.putString("OT_CMP_VENDOR_DATA", vendorData)?.apply()
        preferences?.edit()?.putLong("OT_CMP_SDK_LAST_SYNCED_TIME", System.currentTimeMillis())?.apply()
        var jsonObject = JSONObject()
        if (vendorData != null && vendorData.isNotEmpty()) {
            saveAppConfigData(vendorData)
            jsonObject = JSONObject(vendorData)
        }
        saveIabVendors(jsonObject)
        saveGoogleVendors(jsonObject)
        saveGeneralVendors(jsonObject)
        oTPublishersHeadlessSDK?.reInitVendorArray()
    }

    /**
     * Returns null for no stored data, an empty string or unparsable text; the parse error is
     * logged.
     */
    fun getGlobalOptOutData(): JSONObject? {
        val globalOptOutDataString = preferences?.getString("OT_CMP_GLOBAL_OPT_OUT_DATA", "")
        return if (!globalOptOutDataString.isNullOrEmpty()) {
            try {
                JSONObject(globalOptOutDataString)
            } catch (e: Exception) {
                OTLogger.error(
                    "OTCMP",
                    "Error parsing saved Global Opt Out data: ${e.message}",
                )
                null
            }
        } else {
            null
        }
    }

    /**
     * isUCPFetchCallAPICall is only written to the log. A null response is stored as given and
     * saveConsentAndSdkMap then returns without writing maps.
     */
    fun saveUcpData(
        oTPublishersHeadlessSDK: OTPublishersHeadlessSDK?,
        ucpDataResponse: String?,
        isUCPFetchCallAPICall: Boolean,
    ) {
        // Save UCP data to preferences, then save its consent maps
        preferences?.edit()?.putString("OT_CMP_UCP_DATA", ucpDataResponse)?.apply()

        OTLogger.debug("OTCMP", "UCP data saved successfully, hadPendingRequest: $isUCPFetchCallAPICall")
        saveConsentAndSdkMap(ucpDataResponse, false, false)
        oTPublishersHeadlessSDK?.reInitiateLocalVariable()
    }

    /**
     * Returns null when nothing is stored or parsing fails; a failure is logged.
     */
    fun getUcpData(): JSONObject? {
        val ucpDataString = preferences?.getString("OT_CMP_UCP_DATA", null)
        return if (!ucpDataString.isNullOrEmpty()) {
            try {
                JSONObject(ucpDataString)
            } catch (e: JSONException) {
                OTLogger.error("OTCMP", "Error parsing ucp data: ${e.message}")
                null
            }
        } else {
            null
        }
    }

    /**
     * Lighter than saveConsentData: writes the save time, consent string, receipt and UCP consent,
     * copies storageKeys and the consent string into existing UCP data, then broadcasts UCP
     * consents. Group, LI and SDK maps are not touched.
     */
    fun saveConsentApiResponse(consentApiResponse: String) {
        preferences?.edit()?.putLong("OT_CMP_LAST_CONSENT_SAVE_TIME", System.currentTimeMillis())?.apply()
        RetryExecutor.cancelInFlightRetries()
        val response = JSONObject(consentApiResponse)
        val editor = preferences!!.edit()
        val consentStr = response.optString("otConsentString")
        // Unlike saveAppConfigData, this stores the consent string even when it is empty.
        editor.putString("OT_CMP_OT_CONSENT_STR", consentStr)
        OTLogger.debug("OTCMP", "consent string from response - $consentStr")
        editor.putString("OT_CMP_CONSENT_RECEIPT", response.optString("receipt"))
        // UCP consent from storageKeys is saved and broadcast as well.
        val storageKeys = response.optJSONObject("storageKeys")
        if (storageKeys != null) {
            val ucpConsentFromStorageKeys = storageKeys.optJSONObject("OT_UCPConsents")
            if (ucpConsentFromStorageKeys != null) {
                editor.putString("OT_CMP_UCP_CONSENT_STATUS", ucpConsentFromStorageKeys.toString())
                OTLogger.debug("OTCMP", "UCP: consent saved from API response as $ucpConsentFromStorageKeys")
            }
            // Only existing UCP data is updated; when none is stored, the response is not saved as
            // UCP data. A parse error there is logged and the rest of the edits still apply.
            val existingUcpDataStr = preferences!!.getString("OT_CMP_UCP_DATA", "")
            if (!existingUcpDataStr.isNullOrEmpty()) {
                try {
                    val existingUcpData = JSONObject(existingUcpDataStr)
                    existingUcpData.put("storageKeys", storageKeys)
                    existingUcpData.put("otConsentString", consentStr)
                    editor.putString("OT_CMP_UCP_DATA", existingUcpData.toString())
                    OTLogger.debug("OTCMP", "UCP: replaced storageKeys in UCP data from API response")
                } catch (e: JSONException) {
                    OTLogger.error(
                        "OTCMP",
                        "UCP: error replacing storageKeys in UCP data: ${e.message}",
                    )
                }
            }
        }
        editor.apply()

        // The broadcast uses the raw OT_UCPConsents object without the normalisation
        // saveConsentAndSdkMap applies, so broadcastUcpConsents falls back to consentStatus and
        // options where the user fields are absent.
        val ucpConsents = storageKeys?.optJSONObject("OT_UCPConsents")
        if (storageKeys != null && ucpConsents != null) {
            broadcastUcpConsents(ucpConsents)
        }
    }

    fun getLastConsentSaveTime(): Long {
        return preferences?.getLong("OT_CMP_LAST_CONSENT_SAVE_TIME", 0L) ?: 0L
    }

    /**
     * Replaces or removes the stored prompts from the payload's prompts object; a parse error
     * leaves them unchanged. When prompts holds googleAd, ad consent logging runs inside the same
     * try, before editor.apply.
     */
    private fun savePrompts(otData: String) {

        preferences?.let { prefs ->
            val editor = prefs.edit()
            try {
                val root = JSONObject(otData)
                val prompts = root.optJSONObject("prompts")

                if (prompts != null) {
                    OTLogger.debug("OTCMP", "Storing prompts data in savePrompts")
                    editor.putString("OT_CMP_PROMPTS_DATA", prompts.toString())
                    prompts.optJSONObject("googleAd")?.let { g->
                        logGoogleAdConsent(g)}

                } else {
                    OTLogger.debug(
                        "OTCMP",
                        "No 'prompts' object found in data, removing stored prompts data.",
                    )
                    editor.remove("OT_CMP_PROMPTS_DATA")
                }
                editor.apply()
            } catch (e: JSONException) {
                OTLogger.error(
                    "OTCMP",
                    "Error parsing otDataValue in savePrompts: ${e.message}. Stored prompts data will not be changed.",
                )
                // Old prompts data is left as it is when parsing fails.
            }
        }
    }

    /**
     * Calls the consent API when the advertising limit-ad-tracking state differs from the last
     * stored one. setLimitAdTracking stores the new value and reports whether it changed. Not
     * limited gives the Confirm interaction, limited gives OptOut. getAdvertisingIdInfo is a
     * blocking call, and every error, including Throwable, is logged rather than thrown.
     */
    private fun logGoogleAdConsent(gDataObject: JSONObject) {
        // suppress during background/auto refreshes
        if (RetryExecutor.isRetryInProgress()) {
            OTLogger.debug(
                "OTCMP",
                "Background data refresh in progress; skipping Google Ad consent logging (no user action).",
            )
            return
        }
        val generalData = gDataObject.optJSONObject("general") ?: return

        // Consent logging for ads needs both googleAd.general.enableConsent and advertising being
        // enabled for this context; either check failing returns silently.
        if (!generalData.optBoolean("enableConsent", false)) return
        if (!StringUtils.isAdvertisingEnabled(context)) return
        try {
            val adInfo =
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            val currentStatus = adInfo.isLimitAdTrackingEnabled
            val statusChanged =
                CmpPreferences(context).setLimitAdTracking(
                    currentStatus,
                )
            if (!statusChanged) return

            val interType: String
            val statusLogString: String

            if (!currentStatus) {
                statusLogString = "Confirmed"
                interType = "Google Ads - Confirm"
            } else {
                statusLogString =
                    "Opted Out"
                interType = "Google Ads - OptOut"
            }

            OTLogger.debug(
                "OTCMP",
                "Google Ad consent status updated: $statusLogString, Interaction Type: $interType, Environment: ${CmpConfig.environment}",
            )
            val networkRequestHandler = NetworkRequestHandler(context)

            networkRequestHandler.callSaveConsentApi(
                interType,
                CmpConfig.environment,
                false,
                false,
            )
        } catch (e: Throwable) {
            OTLogger.error(
                "OTCMP",
                "Error on constructGoogleAdConsentLoggingPayload. Error = ${e.message}",
            )
        }
    }

    /**
     * Stateless JSON helpers that work only on the objects passed in, apart from
     * saveConsentResponse, which forwards to an instance.
     */
    companion object {
        // Saves the latest consents in OT_CMP_CONSENT_API_RESPONSE_DATA
        internal fun saveConsentResponse(
            consentDataManager: ConsentDataManager,
            consentApiResponse: String,
        ) {
            // Always the logging flow, so changed group consents and SDK consents reach
            // ConsentPersister.
            consentDataManager.saveConsentData(
                consentApiResponse = consentApiResponse,
                isConsentLoggingFlow = true,
            )
        }

        /**
         * Maps a group's id to the sdkId of each firstPartyCookies entry in order; a missing sdkId
         * becomes an empty string. A group whose array is missing or empty gets no entry, and an
         * existing entry for the same id is replaced. Example: group C1 with cookies s1 and s2
         * puts {"C1":["s1","s2"]}.
         */
        fun putGroupSdkIds(
            purposesItem: JSONObject,
            sdkGroupObj: JSONObject,
        ) {
            val sdkIdList = ArrayList<String>()
            if (purposesItem.has("firstPartyCookies")) {
                if (purposesItem.getJSONArray("firstPartyCookies").length() > 0) {
                    val groupId = purposesItem.optString("groupId")
                    for (i in 0 until purposesItem.getJSONArray("firstPartyCookies").length()) {
                        val sdkId = purposesItem.getJSONArray("firstPartyCookies")
                            .getJSONObject(i).optString("sdkId")
                        sdkIdList.add(sdkId)
                    }
                    sdkGroupObj.put(groupId, JSONArray(sdkIdList))
                }
            }
        }

        /**
         * Fetches SDKS belonging to a [List]
         *
         * @param groupList that contain logical group names
         * @param groupData vendor group data
         * @return [JSONArray] of all SDKs belonging to [groupList]
         */
        fun getSdkList(
            groupList: List<String>,
            groupData: JSONArray,
        ): JSONArray {
            // An empty groupList is replaced by every CustomGroupId GroupIdUtils.getCategories
            // returns, so an empty request collects SDKs for all those groups.
            var groupList = groupList
            val customGroupIds = ArrayList<String>()
            try {
                val jsonArray = GroupIdUtils.getCategories(groupData)
                for (i in 0 until jsonArray.length()) {
                    if (jsonArray.getJSONObject(i).has("CustomGroupId")) {
                        val customGroupId =
                            jsonArray.getJSONObject(i).getString("CustomGroupId")
                        customGroupIds.add(customGroupId)
                    }
                }
            } catch (e: JSONException) {
                OTLogger.error(
                    "OTCMP",
                    "error while computing all categories e:$e",
                )
            }

            if (groupList.isEmpty()) {
                groupList = customGroupIds
            }

            val sdkItemsPerGroup = JSONArray()
            // Ids are trimmed; a JSONException for one id is logged and the next id is tried, so
            // partial results are returned. An id requested twice has its SDKs appended twice.
            for (i in groupList.indices) {
                try {
                    collectSdksForGroup(
                        groupData,
                        sdkItemsPerGroup,
                        groupList[i].trim(),
                    )
                } catch (e: JSONException) {
                    OTLogger.error("OTCMP", "Error on parsing SDK list. Error msg = ${e.message}")
                }
            }
            OTLogger.debug("OTCMP", "getSDKList Final: $sdkItemsPerGroup")
            return sdkItemsPerGroup
        }

        /**
         * Scans top-level groups in order. A top-level id match, compared case-sensitively,
         * appends its SDKs and those of all its children, then stops. Otherwise children are
         * matched ignoring case, each match appending only that child's SDKs, and the scan goes
         * on. Every top-level group needs a firstPartyCookies array, read before the comparison,
         * or JSONException is thrown.
         */
        fun collectSdksForGroup(
            groupData: JSONArray,
            sdkList: JSONArray,
            groupId: String,
        ) {
            for (j in 0 until groupData.length()) {
                val cookieArray =
                    groupData.getJSONObject(j).getJSONArray("firstPartyCookies")
                val groupIdJ =
                    groupData.getJSONObject(j).optString("groupId", "")
                val groupObject = groupData.getJSONObject(j)
                if (groupIdJ == groupId) {
                    SdkInfoWriter.appendSdkInfo(sdkList, cookieArray)
                    val hasChildren =
                        groupObject.has("children") &&
                            groupObject.getJSONArray("children")
                                .length() > 0

                    // Subgroup SDKs of a matched parent are appended too.
                    if (groupObject.has("children") && hasChildren) {
                        for (k in 0 until groupObject.getJSONArray(
                            "children",
                        ).length()) {
                            val childCookieArray = groupObject.getJSONArray(
                                "children",
                            ).getJSONObject(k).getJSONArray("firstPartyCookies")
                            SdkInfoWriter.appendSdkInfo(
                                sdkList,
                                childCookieArray,
                            )
                        }
                    }
                    // Stops at the first top-level match, so a later group with the same id is not
                    // read.
                    break
                } else if (groupObject.has("children") &&
                    !JsonUtils.isNullOrEmpty(groupObject.getJSONArray("children"))
                ) {
                    for (k in 0 until groupObject.getJSONArray(
                        "children",
                    ).length()) {
                        val childItem = groupObject.getJSONArray(
                            "children",
                        ).getJSONObject(k)
                        if (groupId.equals(
                                childItem.optString("groupId", ""),
                                ignoreCase = true,
                            )
                        ) {
                            val childCookies = childItem.getJSONArray(
                                "firstPartyCookies",
                            )
                            SdkInfoWriter.appendSdkInfo(
                                sdkList,
                                childCookies,
                            )
                        }
                    }
                }
            }
        }

        /**
         * Walks a hierarchy of parentId to {sdks, children}, where each child is a one-key object
         * mapping subgroupId to its own {sdks, children}. A non-empty sdks array goes to
         * sdkGroupMap, child ids go to parentSubgroupMapWithToggles, then the children are
         * processed recursively into the same maps. Example: {P:{children:[{S:{sdks:["x"]}}]}}
         * puts P to ["S"] and S to ["x"]. Parents without children get no parent entry.
         */
        fun mapGroupHierarchy(
            groupsHierarchy: JSONObject,
            parentSubgroupMapWithToggles: JSONObject,
            sdkGroupMap: JSONObject,
        ) {
            val parentIds = groupsHierarchy.keys()
            while (parentIds.hasNext()) {
                val parentId = parentIds.next()
                val groupDetails = groupsHierarchy.optJSONObject(parentId) ?: continue

                groupDetails.optJSONArray("sdks")
                    ?.takeIf { it.length() > 0 }
                    ?.let { sdksArray ->
                        sdkGroupMap.put(parentId, sdksArray)
                    }

                val subgroups = groupDetails.optJSONArray("children")
                if (subgroups == null || subgroups.length() == 0) continue

                val subgroupIds = JSONArray()
                val nextLevelHierarchy = JSONObject()

                for (i in 0 until subgroups.length()) {
                    val subgroupObj = subgroups.optJSONObject(i) ?: continue
                    val subgroupKeys = subgroupObj.keys()

                    // Only the first key of each child object is used; further keys are ignored
                    // and an empty child object adds nothing.
                    if (subgroupKeys.hasNext()) {
                        val subgroupId = subgroupKeys.next()
                        subgroupIds.put(subgroupId)
                        subgroupObj.optJSONObject(subgroupId)?.let { nestedChildren ->
                            nextLevelHierarchy.put(subgroupId, nestedChildren)
                        }
                    }
                }

                parentSubgroupMapWithToggles.put(parentId, subgroupIds)

                // Recursive call to process nested hierarchy
                mapGroupHierarchy(nextLevelHierarchy, parentSubgroupMapWithToggles, sdkGroupMap)
            }
        }

        /**
         * Adds sdkId to name for every firstPartyCookies entry carrying both fields, and marks
         * entries whose toggleStatus is -1 with -1; a missing toggleStatus counts as 0 and is not
         * marked. Entries lacking name or sdkId are skipped for both maps.
         */
        private fun collectCookieSdkNames(
            groupObject: JSONObject?,
            sdkIdNameMap: JSONObject,
            noToggleSdkIds: JSONObject,
        ) {
            // Merge names of sdk to be shown
            groupObject
                ?.optJSONArray("firstPartyCookies")
                ?.takeIf { !JsonUtils.isNullOrEmpty(it) }
                ?.let { sdkArray ->
                    for (i in 0 until sdkArray.length()) {
                        sdkArray.optJSONObject(i)?.let { sdk ->
                            if (sdk.has("name") &&
                                sdk.has("sdkId")
                            ) {
                                sdkIdNameMap.put(
                                    sdk.optString("sdkId"), // key
                                    sdk.optString("name"), // value
                                )
                                if (sdk.optInt("toggleStatus", 0) == -1) {
                                    noToggleSdkIds.put(
                                        sdk.optString("sdkId"),
                                        -1,
                                    )
                                }
                            }
                        }
                    }
                }
        }

        /**
         * Keeps only the digits of vendorsLinkedInfo and stores them as a string under the group
         * id. Example: "12 Vendors" stores "12"; text without digits stores an empty string;
         * separate numbers run together, so "3 of 5" stores "35".
         */
        private fun putLinkedVendorIds(
            vendorLinkMap: JSONObject,
            purposesItem: JSONObject?,
        ) {
            // Extract vendors linked count from child to map
            purposesItem?.let {
                if (purposesItem.has("vendorsLinkedInfo")) {
                    val vendorsLinkedCount = StringBuilder()
                    val linkedInfo = purposesItem.getString("vendorsLinkedInfo")
                    for (char in linkedInfo) {
                        if (char.isDigit()) {
                            vendorsLinkedCount.append(char)
                        }
                    }
                    vendorLinkMap.put(purposesItem.optString("groupId"), vendorsLinkedCount.toString())
                }
            }
        }
    }

    /**
     * Appends one {Name, SdkId, Description} object per cookie entry, plus toggleStatus when
     * present; getString throws when name, sdkId or description is missing, after earlier entries
     * were already appended.
     */
    object SdkInfoWriter {
        /**
         * Lets Java callers call appendSdkInfo on the class without going through INSTANCE.
         */
        @JvmStatic
        fun appendSdkInfo(
            sdkInfoArr: JSONArray,
            cookies: JSONArray,
        ) {
            for (index in 0 until cookies.length()) {
                val obj = JSONObject()
                obj.put("Name", cookies.getJSONObject(index).getString("name"))
                obj.put("SdkId", cookies.getJSONObject(index).getString("sdkId"))
                obj.put("Description", cookies.getJSONObject(index).getString("description"))
                if (cookies.getJSONObject(index).has("toggleStatus")) {
                    obj.put(
                        "toggleStatus",
                        cookies.getJSONObject(index).getInt("toggleStatus"),
                    )
                }
                sdkInfoArr.put(obj)
            }
        }
    }
}
