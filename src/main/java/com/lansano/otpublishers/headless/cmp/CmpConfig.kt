package com.lansano.otpublishers.headless.cmp

import android.content.Context
import android.content.res.Configuration
import androidx.fragment.app.Fragment
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.ProfileAgeRange
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.api.RetryExecutor
import com.lansano.otpublishers.headless.cmp.preference.CmpPreferences
import org.json.JSONObject

/** The SDK's configuration and the settings its parts share. */
object CmpConfig {

    /** The SDK keeps its data in the CMP family of preference files (".OT_CMP_DEFAULT_USER", ".OT_CMP_USER.<id>"). */
    @JvmField
    var isCmpEnabled: Boolean = true

    /** Whether the CMP holds the server's banner data for the active profile, so its UI can be shown. */
    @JvmStatic
    fun isCmpReady(context: Context): Boolean =
        !MultiProfilePreferences.active(context).getString("OT_CMP_BANNER_DATA", "").isNullOrEmpty()

    /** The legacy-data migration status (OT_CMP_MIGRATION_STATUS, 1-5; -1 when never set). */
    @JvmStatic
    fun getMigrationStatus(context: Context): Int =
        PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").getPreferences().getInt("OT_CMP_MIGRATION_STATUS", -1)

    /** Stores the legacy-data migration status: 2 while the migrated consent awaits a fetch, 5 when done. */
    @JvmStatic
    fun setMigrationStatus(status: Int, context: Context) =
        PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").getPreferences().edit().putInt("OT_CMP_MIGRATION_STATUS", status).apply()

    /**
     * Whether the stored data's values override the theme's where the preference center says so (close
     * text colour, logo visibility). Nothing configures it, so it stays on.
     */
    @JvmField
    var applyOverrides: Boolean = true

    /** Whether the SDK list shows every SDK's description, whatever the preference center says. Nothing configures it, so it stays off. */
    @JvmField
    var showSdkDescription: Boolean = false

    /**
     * SDK ids with their default consent ({sdkId: status}), handed to the app after each consent log. Nothing
     * in the SDK configures such defaults, so there are none.
     */
    @JvmStatic
    fun getDefaultSdkIds(): JSONObject = JSONObject()

    /** Data download status (1-3, -1 when unknown); kept by the CMP preferences. */
    @JvmStatic
    fun getDataDownloadStatus(context: Context): Int = CmpPreferences(context).getDataDownloadStatus(context)

    /**
     * Delegates to the CMP preferences, the same store getDataDownloadStatus reads.
     */
    @JvmStatic
    fun saveDataDownloadStatus(status: Int, context: Context) = CmpPreferences(context).saveDataDownloadStatus(status, context)

    /** The CMP data version (OT_CMP_VERSION in the CMP default preferences), -1 when never set. */
    @JvmStatic
    fun getVersion(context: Context): Int =
        PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").preferences.getInt("OT_CMP_VERSION", -1)

    /**
     * Written to the default user's file, so the version is shared by every profile.
     */
    @JvmStatic
    fun setVersion(version: Int, context: Context) =
        PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").preferences.edit().putInt("OT_CMP_VERSION", version).apply()

    /** Whether the migration of legacy data has finished (migration status 5 or more). */
    @JvmStatic
    fun isMigrationDone(context: Context): Boolean = getMigrationStatus(context) >= 5

    /** Whether the preference-center data must be fetched before the preference center shows it (OT_CMP_PC_DATA_FETCH_REQUIRED). */
    @JvmStatic
    fun isPcDataFetchRequired(context: Context): Boolean =
        ConsentDataManager(context).preferences?.getBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", false) ?: false

    /** Reports that [fragment], a consent screen, was closed because it has no preference-center data to show. */
    @JvmStatic
    fun handleMissingPcData(context: Context, fragment: Fragment) {
        // Only logs. Closing the fragment is left to the caller.
        OTLogger.error("OTCMP", "${fragment.javaClass.simpleName}: ${context.getString(R.string.str_ot_renderui_error_msg)}")
    }

    // ---- network side ----

    /** The server environment: "dev" and "qa" (any case) use the ".dev" hosts; anything else production. */
    @JvmField
    var environment: String = ""

    /**
     * [url] for [environment]: dev and qa swap ".io" for ".dev" in it; then the app's base URL, when set
     * ([OTCustomConfigurator.setBaseUrl]), replaces its scheme and host.
     */
    @JvmStatic
    fun getEnvironmentUrl(environment: String, url: String): String {
        // Case is ignored, so "QA" and "Dev" also count.
        val isDevOrQa = environment.equals("dev", ignoreCase = true) || environment.equals("qa", ignoreCase = true)
        // Every ".io" is swapped, in the host or the path, e.g. "a.b.io/c.io" becomes
        // "a.b.dev/c.dev". The base URL is applied after the swap.
        return OTCustomConfigurator.applyBaseUrl(if (isDevOrQa) url.replace(".io", ".dev", ignoreCase = true) else url)
    }

    /** The consent-log body for interaction [type] (see [buildConsentLogPayload]). */
    @JvmStatic
    fun buildConsentPayload(type: String, isExplicit: Boolean, context: Context): String =
        buildConsentLogPayload(type, isExplicit, context, null)

    /**
     * The consent-log body: {"interactionType", "isExplicitConsent", "consent": {"groupConsents",
     * "groupLIConsents", "sdkConsents" (the active profile's stored maps), "ageRange" ({lowerBound,
     * upperBound}, when given)}}. An age-range log ("AGEGATE_RANGE") without a bound gives "".
     */
    @JvmStatic
    fun buildConsentLogPayload(type: String, isExplicit: Boolean, context: Context, ageRange: ProfileAgeRange?): String {
        // A range whose bounds are both null counts as no range.
        val hasAgeRange = ageRange != null && (ageRange.lowerBound != null || ageRange.upperBound != null)
        // The empty body signals that there is nothing to log.
        if (type == "AGEGATE_RANGE" && !hasAgeRange) return ""
        val preferences = MultiProfilePreferences.active(context)
        val consent = JSONObject()
        val maps = listOf("groupConsents" to "OT_CMP_CONSENT_STATUS_MAP", "groupLIConsents" to "OT_CMP_LI_STATUS_MAP", "sdkConsents" to "OT_CMP_SDK_IDS")
        for ((name, key) in maps) {
            // A missing or empty map is sent as {}.
            val stored = preferences.getString(key, "")
            consent.put(name, if (stored.isNullOrEmpty()) JSONObject() else JSONObject(stored))
        }
        if (ageRange != null && hasAgeRange) {
            // A null bound leaves its key out, e.g. (18, null) gives {"lowerBound":18}.
            consent.put("ageRange", JSONObject().put("lowerBound", ageRange.lowerBound).put("upperBound", ageRange.upperBound))
        }
        return JSONObject().put("interactionType", type).put("isExplicitConsent", isExplicit).put("consent", consent).toString()
    }

    /** Names the app the SDK runs in (its package), sent with the SDK version as OT-SDK-Identification. */
    @JvmStatic
    fun getSdkIdentifier(context: Context): String = context.packageName

    /** Whether the device runs in television UI mode. */
    @JvmStatic
    fun isConnectedTv(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * Settles the banner flag after new banner data was stored: while a consent log is still pending (a
     * consent-log worker is recorded), the server cannot know that consent yet, so the banner stays hidden.
     */
    @JvmStatic
    fun updateBannerState(context: Context) {
        // The worker id lives in the default user's file, so a pending log of any profile hides
        // the active profile's banner.
        val pendingWorker = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").getPreferences().getString("OT_CMP_SDK_LAST_WORKER_ID", null)
        // Only ever sets false. With no pending log the flag from the data stays as stored.
        if (!pendingWorker.isNullOrEmpty()) {
            MultiProfilePreferences.active(context).edit().putBoolean("OT_CMP_SHOW_BANNER", false).apply()
        }
    }

    /** Records that consent was just saved (OT_CMP_LAST_CONSENT_SAVE_TIME), which makes running data retries stale. */
    @JvmStatic
    fun markConsentSaved(context: Context) {
        // The save time is stored before in-flight retries are cancelled.
        MultiProfilePreferences.active(context).edit().putLong("OT_CMP_LAST_CONSENT_SAVE_TIME", System.currentTimeMillis()).apply()
        RetryExecutor.cancelInFlightRetries()
    }

    /** Logs the time between [startMillis] and [endMillis] for the timer [tag] (10 banner, 11 PC, 12 VL, 13 whole fetch). */
    @JvmStatic
    fun logResponseTime(endMillis: Long, startMillis: Long, tag: Int) {
        // Only the difference is logged, e.g. end 1500 and start 1200 give "300 ms".
        OTLogger.debug("OTCMP", "Network time [$tag]: ${endMillis - startMillis} ms")
    }
}
