package com.lansano.otpublishers.headless.Public

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import com.lansano.otpublishers.headless.Internal.BooleanHelper
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Internal.Helper.GroupConsentHelper
import com.lansano.otpublishers.headless.Internal.Helper.UCPurposesDataHandler
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Network.applyOfflineData
import com.lansano.otpublishers.headless.Internal.Network.seedProfile
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.authenticatedconsent.AuthenticatedConsentManager
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.Public.uiutils.OTVendorUtils
import com.lansano.otpublishers.headless.cmp.AgeGateStore
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.ConsentMigrator
import com.lansano.otpublishers.headless.cmp.api.CmpApiCallbackWrapper
import com.lansano.otpublishers.headless.cmp.api.CmpConsentRetry
import com.lansano.otpublishers.headless.cmp.api.NetworkRequestHandler
import com.lansano.otpublishers.headless.cmp.preference.CmpPreferences
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.PreferenceCenterFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.TvContainerFragment
import org.json.JSONObject

/**
 * The app's entry point to the SDK: starts it (stores the app's settings and fetches the banner,
 * preference-center and vendor-list data), reads, stages, saves and resets consent, and hands the
 * vendor lists to the consent screens. Staged toggles live in the [GroupConsentHelper]'s consent
 * handler and in the in-memory vendor lists until they are saved or reset.
 */
class OTPublishersHeadlessSDK(context: Context) {

    /**
     * Keeps the application context so the SDK holds no screen's context. Falls back to the given
     * context when that is null.
     */
    private val context: Context = context.applicationContext ?: context

    /**
     * Replaced whole by reInitiateLocalVariable after each save or reset. Volatile makes the new
     * helper visible to every thread.
     */
    @Volatile
    private var groupConsentHelper = GroupConsentHelper(this.context)

    /** The stored vendor lists by type ("iab", "google", "general"), with the staged vendor toggles applied. */
    @Volatile
    private var vendorLists: Map<String, JSONObject> = loadVendorLists()

    /** Id of the active profile, "" when none is set. */
    val currentActiveProfile: String?
        get() = ConsentDataManager(context).getActiveProfileId()

    /** The stored preference-center data, empty when none was fetched yet. */
    val preferenceCenterData: JSONObject?
        get() = ConsentDataManager(context).getPcData()

    /**
     * Starts the SDK: stores the app's settings that every request sends (CDN location, app id,
     * language, API version, country and region, profile-sync values, UC purpose flow), hands a legacy
     * SDK's consent on, seeds a profile without data from the offline data set, then fetches the banner,
     * preference-center and vendor-list data and answers [callback].
     */
    fun startSDK(
        domainURL: String,
        domainIdentifier: String,
        languageCode: String,
        params: OTSdkParams?,
        callback: OTCallback
    ) {
        // Compares the incoming profile with the stored one, so it runs before the new values are stored
        AuthenticatedConsentManager(context).saveAuthenticatedConsentConfiguration(params)
        // With null params every sync value is null, so the write below removes the values an
        // earlier start stored.
        val syncParams = params?.getOtProfileSyncParams()
        // An identified user's start (after the comparison above) makes that identifier the active profile: the
        // start's settings and the fetched data and consent then live in that profile's own file
        if (BooleanHelper.isTrue(params?.getCreateProfile()) && !syncParams?.getIdentifier().isNullOrEmpty()) {
            // This goes to the default user's file, which selects the active profile. It must come
            // before the settings write: apply() updates memory at once, so activePreferences()
            // below already resolves to this profile.
            PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").getPreferences().edit()
                .putString("OT_ACTIVE_PROFILE_ID", syncParams?.getIdentifier()).putString("OT_ENABLE_MULTI_PROFILE", "true").apply()
        }
        // A null value removes the key, so settings left out of this start do not linger from an earlier one
        activePreferences().edit()
            .putString("OTT_BLOBLOCATION", domainURL)
            .putString("OTT_DOMAIN", domainIdentifier)
            .putString("OTT_LANG_CODE", languageCode)
            .putString("OTT_SDK_API_VERSION", params?.getOTSdkAPIVersion())
            .putString("OTT_COUNTRY_CODE", params?.getOTCountryCode())
            .putString("OTT_REGION_CODE", params?.getOTRegionCode())
            .putString("OTT_CREATE_CONSENT_PROFILE_STRING", params?.getCreateProfile())
            .putString("OTT_PROFILE_SYNC_PROFILE_STRING", syncParams?.getSyncProfile())
            .putString("OTT_DATA_SUBJECT_IDENTIFIER", syncParams?.getIdentifier())
            .putString("OTT_IDENTIFIER_TYPE", syncParams?.getIdentifierType())
            .putString("OTT_PROFILE_SYNC_PROFILE_AUTH", syncParams?.getSyncProfileAuth())
            .putString("OTT_PROFILE_TENANT_ID", syncParams?.getTenantId())
            .putString("OTT_PROFILE_SYNC_GROUP_ID", syncParams?.getSyncGroupId())
            .putString("OTT_UC_PURPOSE_FLOW_ENABLED", params?.getUCPurposeFlowEnabled())
            .apply()
        // Runs after the settings are stored so the migrated consent string lands in the active
        // profile's file. It also runs before the fetch, so the requests send that string.
        migrateLegacyConsent(domainURL, domainIdentifier, params)
        // A profile that has no data yet starts from the app's offline data set, if one was handed in
        seedProfile(context, this)
        OTLogger.info("OTPublishersHeadlessSDK", "Starting SDK for $domainIdentifier ($languageCode)")
        // The retry wrapper both settles pending work and carries the caller's callback to the
        // data fetch.
        val retry = CmpConsentRetry(context)
        // A consent log left pending by an earlier session is settled first, then the data is fetched
        retry.retryPendingWork(context, null, CmpApiCallbackWrapper(retry, CmpConfig.environment, this, callback))
    }

    /**
     * Hands in an offline data set {"bannerData", "preferenceCenterData", "vendorListData" (optional)}: it is
     * kept app-wide and, unless consent was given before, stored as the active profile's data, so a start whose
     * fetch fails still answers with it (code 19); a profile that starts without data is seeded from it. A set
     * without banner or preference-center data is ignored.
     */
    fun loadOfflineData(offlineData: JSONObject) = applyOfflineData(context, offlineData, this)

    /**
     * Shows the preference center on a phone: [PreferenceCenterFragment], a bottom sheet over [activity], which stages
     * the user's choices in this SDK and saves them (consent logged to the server) on Allow All, Reject All or Confirm.
     * [otConfiguration] carries the app's fonts, offline logo and the vendor list's Confirm button.
     */
    fun showPreferenceCenterUI(activity: FragmentActivity, otConfiguration: OTConfiguration? = null) {
        // The SDK and configuration are set before show(), so the fragment has them once it is
        // attached.
        PreferenceCenterFragment().also { it.headlessSdk = this; it.otConfiguration = otConfiguration }
            .show(activity.supportFragmentManager, "OT_PC")
    }

    /**
     * Shows the consent UI on a TV over [activity]: [TvContainerFragment], full screen, on the banner first, from which
     * the preference center and the vendor list open; the choices are saved (consent logged to the server) on the
     * banner's or a screen's Allow All, Reject All, Confirm or Close. The UI's events go to [eventListener].
     */
    @JvmOverloads
    fun showTvConsentUI(activity: FragmentActivity, eventListener: EventCallback? = null) {
        // Set before show(), so the listener is in place before the fragment's first event.
        TvContainerFragment().also {
            it.sdk = this
            it.setEventListener(eventListener)
        }.show(activity.supportFragmentManager, "OT_TV_CONTAINER")
    }

    /** Fetches the universal-consent (UC) purposes and their consent, stores them and answers [callback]. */
    fun fetchUCPurposes(callback: OTCallback) = NetworkRequestHandler(context).fetchUCPData(callback, this)

    /** The stored UC purposes' consent: read it, stage changes and save them (its saveConsent logs them). */
    fun getUCPurposesDataHandler(): UCPurposesDataHandler = UCPurposesDataHandler(context)

    /** Reloads the stored consent maps, dropping the toggles staged since the last save. */
    fun reInitiateLocalVariable() {
        // A fresh helper reads the stored maps again. The toggles staged in the old helper are
        // dropped with it.
        groupConsentHelper = GroupConsentHelper(context)
    }

    /** Reloads the stored vendor lists, dropping the vendor toggles staged since the last save. */
    fun reInitVendorArray() {
        // Reads the stored lists again and discards the edited objects.
        vendorLists = loadVendorLists()
    }

    /** The vendor list of [vendorListType] ("iab", "google" or "general") by vendor id, each with its consentStatus. */
    fun getVendorListUI(vendorListType: String): JSONObject? = vendorLists[vendorListType.lowercase()]

    /** Vendor-list helpers (filtering the IAB vendors by purpose) for the consent screens. */
    fun getOtVendorUtils(): OTVendorUtils = OTVendorUtils(context)

    /** Stages the consent of one vendor of [vendorListType]; it is stored by the next save. */
    fun updateVendorConsent(vendorListType: String, vendorId: String, consent: Boolean) {
        // An unknown list type or vendor id stages nothing and raises no error. The type is
        // lowercased, so "IAB" also works.
        val vendor = getVendorListUI(vendorListType)?.optJSONObject(vendorId) ?: return
        // Edits the object held in vendorLists in place. saveVendorLists stores that object;
        // reInitVendorArray drops it.
        vendor.put("consentStatus", if (consent) 1 else 0)
    }

    /** Stages the consent of a purpose group. */
    fun updatePurposeConsent(groupId: String, consent: Boolean) {
        groupConsentHelper.consentManager.updateConsentStatus(groupId, consent)
    }

    /** Stages the legitimate interest of a purpose group. */
    fun updatePurposeLegitInterest(groupId: String, legitInterest: Boolean) {
        groupConsentHelper.consentManager.updateLegIntStatus(groupId, legitInterest)
    }

    /** Stages the consent of one SDK. */
    fun updateSDKConsentStatus(sdkId: String, consent: Boolean) {
        groupConsentHelper.consentManager.updateSdkConsentStatus(sdkId, consent)
    }

    /** The SDK's consent including staged toggles: 1 given, 0 withheld, -1 unknown. */
    fun getSDKConsentLocal(sdkId: String): Int = groupConsentHelper.consentManager.getSdkConsentStatus(sdkId)

    /** The group's consent including staged toggles: 1 given, 0 withheld, 2 always active, -1 unknown. */
    fun getPurposeConsentLocal(groupId: String): Int {
        // Reads from the current helper, so a reset since the last call is taken into account.
        val handler = groupConsentHelper.consentManager
        // A staged toggle wins over the stored status. It maps to 1 or 0 only.
        return if (handler.pendingConsent.has(groupId)) {
            if (handler.pendingConsent.optBoolean(groupId)) 1 else 0
        } else {
            // A group missing from the stored map gives -1.
            handler.consentStatusMap.optInt(groupId, -1)
        }
    }

    /** The group's legitimate interest including staged toggles: 1, 0, or -1 when it has none. */
    fun getPurposeLegitInterestLocal(groupId: String): Int = groupConsentHelper.getLegitInterestStatus(groupId)

    /** The group's saved consent: 1 given, 0 withheld, 2 always active, -1 unknown. */
    fun getConsentStatusForGroupId(groupId: String): Int =
        groupConsentHelper.consentManager.consentStatusMap.optInt(groupId, -1)

    /**
     * Saves consent for a user interaction ("Banner - Allow All", "Preference Center - Confirm", ...):
     * "Allow All" gives and "Reject All" withholds consent for every group, SDK and vendor, "Confirm" saves
     * the staged toggles; then the consent is logged to the server.
     */
    fun saveConsent(interactionType: String) {
        // Held before the save, because reInitiateLocalVariable below replaces the helper.
        val handler = groupConsentHelper.consentManager
        when {
            // Matched by suffix, so "Banner - Allow All" and "Preference Center - Allow All" act
            // alike. Any other suffix skips the group update but still stores the vendor lists and
            // logs.
            interactionType.endsWith("Allow All") -> { handler.updateAllConsent(1, false, false); updateAllVendorConsent(true) }
            interactionType.endsWith("Reject All") -> { handler.updateAllConsent(0, false, false); updateAllVendorConsent(false) }
            // Vendor toggles are already staged in vendorLists, so only the groups are updated
            // here.
            interactionType.endsWith("Confirm") -> handler.updateAllConsent(1, true, false)
        }
        // The vendor lists are not reloaded afterwards, so the in-memory lists stay equal to what
        // is now stored.
        saveVendorLists()
        // Starts a fresh helper from the stored maps, so nothing staged carries into the next
        // round.
        reInitiateLocalVariable()
        NetworkRequestHandler(context).callSaveConsentApi(interactionType, CmpConfig.environment, true, true)
    }

    /** Stores the staged toggles without logging consent. */
    fun saveCurrentConsentState() {
        // Must run before reInitiateLocalVariable, which otherwise drops the toggles held by the
        // old helper.
        groupConsentHelper.consentManager.flushPendingConsent()
        saveVendorLists()
        reInitiateLocalVariable()
    }

    /** Drops every toggle staged since the last save. */
    fun resetUpdatedConsent() {
        reInitiateLocalVariable()
        reInitVendorArray()
    }

    /**
     * Called after banner data is stored: when the stored consent was just replaced by a profile's
     * authenticated consent ([consentUpdated]) and the age range was not synced yet, the stored age
     * range is logged again so the server keeps it with that consent.
     */
    fun checkAndUpdateAgeRangeSync(isAgeRangeSyncSuccessful: Boolean, consentUpdated: Boolean) {
        // Goes on only when the age-range sync did not succeed and the consent was replaced.
        if (isAgeRangeSyncSuccessful || !consentUpdated) return
        // With no stored age range there is nothing to log.
        val ageRange = AgeGateStore(context).getAgeRange() ?: return
        NetworkRequestHandler(context)
            .callSaveConsentSynchronous("AGEGATE_RANGE", CmpConfig.environment, null, true, null, ageRange)
    }

    /**
     * Hands the consent a legacy SDK stored (its "OTT_DEFAULT_USER" file) on to the server once: until the
     * migration is done, that consent becomes the consent string the requests send (OT-Consent-String), and the
     * migration stays in progress (status 2) until banner data is fetched, which marks it done (5).
     */
    private fun migrateLegacyConsent(domainURL: String, domainIdentifier: String, params: OTSdkParams?) {
        val legacyFactory = PreferencesFactory(context, "OTT_DEFAULT_USER")
        val legacy = legacyFactory.getPreferences()
        // Skipped once the status reaches 5 or when the legacy file holds no consent. Until then
        // every start tries again, including while the status is 2.
        if (CmpConfig.isMigrationDone(context) || legacy.getString("OTT_CONSENT_STATUS", "").isNullOrEmpty()) return
        // The identifier comes from the legacy file, not from this start's parameters.
        val consentString = ConsentMigrator.buildMigrationData(
            context, legacy, legacy.getString("OTT_DATA_SUBJECT_IDENTIFIER", null), domainURL, domainIdentifier, null,
            params ?: OTSdkParams.SdkParamsBuilder.newInstance().build(),
            CmpPreferences.LastConsentedDateParser.fromProfilePreferences(legacyFactory)
        )
        // An empty string stores nothing and leaves the status unchanged, so the next start tries
        // again.
        if (consentString.isEmpty()) return
        activePreferences().edit().putString("OT_CMP_OT_CONSENT_STR", consentString).apply()
        // Set only after the consent string is stored.
        CmpConfig.setMigrationStatus(2, context)
    }

    private fun loadVendorLists(): Map<String, JSONObject> {
        val dataManager = ConsentDataManager(context)
        // Only the IAB list is read raw here. A missing or empty value gives an empty object.
        val iab = activePreferences().getString(IAB_VENDORS_KEY, "")
        // The keys match VENDOR_KEYS, so saveVendorLists can look each type up with getValue.
        return mapOf(
            "iab" to if (iab.isNullOrEmpty()) JSONObject() else JSONObject(iab),
            "google" to dataManager.getGoogleVendorsData(),
            "general" to dataManager.getGeneralVendorsData()
        )
    }

    /** Stages [consent] for every vendor of the vendor lists. */
    private fun updateAllVendorConsent(consent: Boolean) =
        vendorLists.forEach { (type, vendors) -> vendors.keys().forEach { updateVendorConsent(type, it, consent) } }

    /** Writes the vendor lists, with their staged toggles, back where the vendor-list fetch stored them. */
    private fun saveVendorLists() {
        val editor = activePreferences().edit()
        // An empty list is not written, so a list never fetched stays absent rather than being
        // stored as "{}".
        vendorLists.forEach { (type, vendors) ->
            if (vendors.length() > 0) editor.putString(VENDOR_KEYS.getValue(type), vendors.toString())
        }
        // One apply writes all three lists together.
        editor.apply()
    }

    /** The CMP preferences of the active profile when multi-profile is on, else the default user's. */
    private fun activePreferences(): SharedPreferences = MultiProfilePreferences.active(context)

    private companion object {
        // Shared by loadVendorLists and VENDOR_KEYS, so loading and saving use the same key.
        const val IAB_VENDORS_KEY = "OT_CMP_ACTIVE_VL"
        val VENDOR_KEYS = mapOf(
            "iab" to IAB_VENDORS_KEY,
            "google" to "OT_CMP_ACTIVE_GOOGLE_VL",
            "general" to "OT_CMP_ACTIVE_GENERAL_VL"
        )
    }
}
