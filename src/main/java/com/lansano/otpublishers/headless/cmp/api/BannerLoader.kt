/*
 * Fetches CMP banner data on the IO dispatcher. loadBanner runs BannerIoLoader inside an awaited
 * async job, and that loader switches to Dispatchers.IO and calls BannerRequestTask.getBannerData.
 * That method builds the banner URL from the environment and OTCustomConfigurator. It then picks
 * the SharedPreferences of the active profile or of the default user, and checks whether a banner
 * is already stored there. The request goes through RequestDeduplicator, keyed by the URL, and the
 * cached-banner flag is passed on to the fetch lambda.
 */
package com.lansano.otpublishers.headless.cmp.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.CmpConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loads the CMP banner data: the request runs on [Dispatchers.IO] inside an async job
 * whose result is awaited.
 */
internal class BannerLoader(
    private val source: CmpConsentRetry,
    private val sdk: OTPublishersHeadlessSDK,
    private val environment: String
) {

    private class BannerRequestTask(
        private val source: CmpConsentRetry,
        private val sdk: OTPublishersHeadlessSDK,
        private val environment: String
    ) {
        suspend fun getBannerData(): String {
            var url = "https://mobile-data.example/cfw/cmp/v1/banner"
            // For a dev or qa environment, matched ignoring case, any ".io" in the URL is replaced
            // by ".dev" before the configured base URL is applied.
            if (environment.isNotEmpty() && (environment.equals("dev", true) || environment.equals("qa", true))) {
                url = url.replace(".io", ".dev", true)
            }
            url = OTCustomConfigurator.applyBaseUrl(url)
            val handler = NetworkRequestHandler(source.callerContext)

            val context = source.callerContext

            val defaultPrefs = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)

            // Reads the multi-profile flag from the default user preferences
            fun isMultiProfileEnabled(): Boolean {
                // The flag is read from a different preferences file depending on whether CMP is
                // enabled, and it defaults to false when unset.
                val pf = if (CmpConfig.isCmpEnabled) PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
                         else PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
                val prefs = pf.getPreferences()
                return PreferenceHelper.getBoolean(false, prefs, "OT_ENABLE_MULTI_PROFILE")
            }

            var multiProfileEnabled = false
            var cmpProfilePrefs: SharedPreferences? = null
            var profilePrefs: SharedPreferences? = null
            // With CMP enabled, the active profile ID from the default preferences selects
            // MultiProfilePreferences; otherwise ProfilePreferences are used, and a missing ID
            // falls back to an empty string.
            if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                multiProfileEnabled = true
                val active = defaultPrefs.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $active")
                cmpProfilePrefs = MultiProfilePreferences(context, defaultPrefs, active)
            } else if (isMultiProfileEnabled()) {
                multiProfileEnabled = true
                val active = defaultPrefs.getString("OT_ACTIVE_PROFILE_ID", "")
                profilePrefs = ProfilePreferences(context, defaultPrefs, active)
            }

            var target: SharedPreferences = defaultPrefs
            // The non-null assertions hold because each profile store was assigned in the matching
            // branch above; with multi-profile off, reads stay on the default user preferences.
            if (CmpConfig.isCmpEnabled && multiProfileEnabled) {
                target = cmpProfilePrefs!!
            } else if (multiProfileEnabled) {
                target = profilePrefs!!
            }

            val consentJson: String? = target.getString("OT_CMP_CONSENT_STATUS_MAP", null)
            val liStatusJson: String? = target.getString("OT_CMP_LI_STATUS_MAP", null)

            if (!consentJson.isNullOrEmpty()) JSONObject(consentJson)
            if (!liStatusJson.isNullOrEmpty()) JSONObject(liStatusJson)

            val bannerPayload = target.getString("OT_CMP_BANNER_DATA", "") ?: ""
            val cachedBanner = if (bannerPayload.isNotEmpty()) JSONObject(bannerPayload) else JSONObject()
            // A missing or empty stored banner gives an empty JSONObject, so the flag is false;
            // any stored non-empty object makes it true.
            val hadCachedBanner = !JsonUtils.isNullOrEmpty(cachedBanner)

            val requestKey = handler.buildRequestKey("banner", url)
            // The cast assumes postIfAbsent yields a String; any other result throws
            // ClassCastException.
            return RequestDeduplicator.postIfAbsent(
                requestKey,
                SdkReinitAction(sdk),
                BannerFetchLambda(handler, url, sdk, hadCachedBanner)
            ) as String
        }
    }

    /**
     * Running the work in an awaited async inside coroutineScope means an exception from the fetch
     * is rethrown here, and cancelling the caller cancels the fetch.
     */
    suspend fun loadBanner(): String = coroutineScope {
        val loader = BannerIoLoader(source, sdk, environment)
        async {
            loader.loadBannerResult()
        }.await()
    }

    inner class BannerIoLoader(
        private val source: CmpConsentRetry,
        private val sdk: OTPublishersHeadlessSDK,
        private val environment: String
    ) {
        suspend fun loadBannerResult(): String {
            val dispatcher = Dispatchers.IO
            val task = BannerRequestTask(source, sdk, environment)
            // Preference reads and the network request run on Dispatchers.IO, off the caller's
            // thread.
            return withContext(dispatcher) {
                task.getBannerData()
            }
        }
    }
}
