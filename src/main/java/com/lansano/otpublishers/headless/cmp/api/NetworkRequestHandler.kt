/*
 * Builds and sends the SDK's HTTP traffic: consent logging, DSAR submission, and the banner,
 * Preference Center and vendor-list downloads. The constructor reads the active, possibly
 * per-profile, preferences once and caches the header values in fields. buildHeaders turns those
 * fields into OT-* headers, which an OkHttp interceptor attaches to every Retrofit call made here.
 * Consent is logged either inline through postConsentLog or later by a WorkManager worker, whose
 * payload is stored in the default-user store under a random id. Fetches try a configured proxy
 * first and then the direct URL; with hasFallback set, a network failure returns "error" at once
 * and the request is retried in the background through RetryExecutor.
 */
package com.lansano.otpublishers.headless.cmp.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lansano.otpublishers.headless.Internal.Helper.ConsentPersister
import com.lansano.otpublishers.headless.Internal.Helper.LogHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.ConsentCachePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Internal.authenticatedconsent.AuthenticatedConsentFlowStatusData
import com.lansano.otpublishers.headless.Internal.authenticatedconsent.AuthenticatedConsentManager
import com.lansano.otpublishers.headless.Internal.profile.ProfileManager
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProfileSyncParams
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.Public.DataModel.ProfileAgeRange
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTNetworkRequestCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.preference.CmpPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Each instance keeps a snapshot of the header values taken at construction. Later changes to
 * preferences reach it only through refreshConsentString and applyAuthenticatedConsent. Code that
 * needs current stored values creates a new instance, as callSaveConsentSynchronous does.
 */
class NetworkRequestHandler(requestContext: Context) {
    val context: Context = requestContext
    /**
     * These five lateinit fields are assigned only in init, before any header can be built.
     * buildHeaders and buildRequestKey read them without checks, so they must keep being assigned
     * there.
     */
    private lateinit var cdnLoc: String
    private lateinit var appId: String
    private lateinit var lang: String
    private lateinit var deviceType: String
    private lateinit var sdkVersion: String
    /**
     * The optional header values use an empty string to mean "not set", and buildHeaders then
     * leaves that header off. Each starts empty and is filled in init only when a non-empty stored
     * value exists.
     */
    private var countryCode: String = ""
    private var regionCode: String = ""
    private var consentString: String = ""
    private var tcfConsentString: String = ""
    private var gppConsentString: String = ""
    private var additionalConsentString: String = ""
    private var identifier: String = ""
    private var syncProfileAuth: String = ""
    /**
     * This is set in init to APP_DATA_ONLY, or to APP_DATA_AND_SYNC_PROFILE when the restored sync
     * params ask for a sync profile. Unlike the other optional values it is always sent, as
     * OT-Fetch-Type.
     */
    private var fetchType: String = ""
    private var identifierType: String = ""
    /**
     * When true, buildHeaders skips the TCF, GPP and additional-consent headers and sends only the
     * OT consent string.
     */
    private val ucPurposeFlowEnabled: Boolean
    /**
     * This is read from the default-user store, not the active profile store. When true, every
     * request carries OT-Identifier-UpdateType: Rename-Identifier.
     */
    private val addRenameHeader: Boolean
    /**
     * Active preferences resolved once in init. Consent strings, the template type and the
     * show-banner flag are read from or written to this store.
     */
    private val preferences: SharedPreferences
    /** The CMP default-user store, where the consent-log worker and its recovery read the worker records. */
    private val defaultPreferences: SharedPreferences = PreferencesFactory(requestContext, ".OT_CMP_DEFAULT_USER").preferences

    /** Returns CMP active preferences, resolving the active profile when multi-profile is enabled. */
    private fun activePreferences(localContext: Context): SharedPreferences {
        // The multi-profile flag lives in the CMP default-user store when CMP is enabled and in
        // the OTT default-user store otherwise. It defaults to false when absent.
        fun isMultiProfileEnabled(): Boolean {
            val preferencesFactory = if (CmpConfig.isCmpEnabled) {
                PreferencesFactory(localContext, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            } else {
                PreferencesFactory(localContext, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
            }
            return PreferenceHelper.getBoolean(false, preferencesFactory.preferences, "OT_ENABLE_MULTI_PROFILE")
        }

        // The raw default-user store holds OT_ACTIVE_PROFILE_ID. It is also the reader returned
        // when multi-profile is off.
        val sharedPreferences = localContext.getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
            Context.MODE_PRIVATE
        )
        var isMultiProfile = false
        var cmpProfilePreferences: SharedPreferences? = null
        var profilePreferences: SharedPreferences? = null
        // Both branches read the same active profile id, which is an empty string when absent.
        // They differ only in the wrapper: MultiProfilePreferences when CMP is enabled,
        // ProfilePreferences otherwise.
        if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
            isMultiProfile = true
            val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
            cmpProfilePreferences = MultiProfilePreferences(localContext, sharedPreferences, activeProfileId)
        } else if (isMultiProfileEnabled()) {
            isMultiProfile = true
            val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            profilePreferences = ProfilePreferences(localContext, sharedPreferences, activeProfileId)
        }
        // isMultiProfile is set only in a branch that also assigns the matching reader. Each
        // branch of this choice therefore picks a reader assigned above, which the !! below relies
        // on.
        val preferenceReader = if (CmpConfig.isCmpEnabled && isMultiProfile) {
            cmpProfilePreferences
        } else if (isMultiProfile) {
            profilePreferences
        } else {
            sharedPreferences
        }
        return preferenceReader!!
    }

    /**
     * Mutates the given builder by adding an interceptor that rebuilds each outgoing request
     * through buildHeaders. That call never excludes credentials and never adds the
     * explicit-consent header. It then logs the request under logTag and proceeds. Every call
     * builds a new client and Retrofit instance, so callers pass a fresh builder from
     * newDataClientBuilder or newRetryClientBuilder.
     */
    fun createApiFor(builder: OkHttpClient.Builder, logTag: String): ConsentApiService {
        builder.addInterceptor { chain ->
            val request = chain.request()
            // request.newBuilder copies the original request, and method(...) re-applies the
            // original method and body to the rebuilt request.
            val newRequest = buildHeaders(request, excludePIICredentials = false, shouldLogConsent = false)
                .method(request.method, request.body)
                .build()
            ApiClientHelper.logRequest(logTag, newRequest)
            chain.proceed(newRequest)
        }
        // ScalarsConverterFactory makes request and response bodies plain Strings. This matches
        // the Response<String> handled throughout this class.
        return Retrofit.Builder()
            .baseUrl(ApiClientHelper.getBaseUrl())
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(builder.build())
            .build()
            .create(ConsentApiService::class.java)
    }

    /**
     * Credentials are left out only when the caller asks for it and ConsentDataManager also
     * reports offline-sourced data. For example, postConsentLog passes true, so with offline data
     * the consent, TCF, GPP and additional-consent headers are dropped. createApiFor and
     * postDsarRequest pass false, so those headers are sent whenever they are non-empty. OkHttp's
     * header() replaces any existing value with the same name, so these headers override whatever
     * the caller set.
     */
    fun buildHeaders(request: Request, excludePIICredentials: Boolean, shouldLogConsent: Boolean): Request.Builder {
        val consentDataManager = ConsentDataManager(context)
        val includeCredentials = !(excludePIICredentials && consentDataManager.isDataFromOfflineSource())

        if (!includeCredentials) {
            OTLogger.info("OTCMP", "Consent API call with offline data source. Excluding OT consent string, IAB, GPP, and GAC headers.")
        }

        // These five headers are always sent. The lateinit fields must already be assigned, which
        // init guarantees.
        val builder = request.newBuilder()
            .header("OT-CDN-Location", cdnLoc)
            .header("OT-App-Id", appId)
            .header("OT-Language", lang)
            .header("OT-SDK-Version", sdkVersion)
            .header("OT-Device-Type", deviceType)

        if (countryCode.isNotEmpty()) {
            builder.header("OT-Country-Code", countryCode)
        }

        if (regionCode.isNotEmpty()) {
            builder.header("OT-Region-Code", regionCode)
        }

        if (consentString.isNotEmpty() && includeCredentials) {
            // Only the OT consent string is trimmed before sending. The TCF, GPP and
            // additional-consent strings are sent exactly as stored.
            builder.header("OT-Consent-String", consentString.trim())
        }

        // With the UC purpose flow on, none of the three IAB-style strings is sent, even when
        // present and allowed.
        if (!ucPurposeFlowEnabled) {
            if (tcfConsentString.isNotEmpty() && includeCredentials) {
                builder.header("OT-Tcf-Eu2v2-Consent-String", tcfConsentString)
            }
            if (gppConsentString.isNotEmpty() && includeCredentials) {
                builder.header("OT-GPP-String", gppConsentString)
            }
            if (additionalConsentString.isNotEmpty() && includeCredentials) {
                builder.header("OT-Addtl-Consent-String", additionalConsentString)
            }
        }

        // In the dev and qa environments every request asks for a zero cache limit. The comparison
        // here is exact-case.
        if (CmpConfig.environment == "dev" || CmpConfig.environment == "qa") {
            builder.header("OT-Cache-Limit", "0")
        }
        // Every request forces a fresh fetch, whatever the environment.
        builder.header("OT-Force-Fetch", "true")

        // The identifier header depends only on the value being non-empty, not on
        // includeCredentials.
        if (identifier.isNotEmpty()) {
            builder.header("OT-Identifier", identifier)
        }

        if (syncProfileAuth.isNotEmpty()) {
            builder.header("OT-Sync-Profile-Auth", syncProfileAuth)
        }

        if (identifierType.isNotEmpty()) {
            builder.header("OT-Identifier-Type", identifierType)
        }
        builder.header("OT-Platform", "Android")
        // The identification value is the SDK identifier joined to sdkVersion with a slash. It
        // therefore reflects any API version override applied in init.
        val identificationHeader = "${CmpConfig.getSdkIdentifier(context)}/$sdkVersion"
        builder.header("OT-SDK-Identification", identificationHeader)
        // Always present, since init gives fetchType a non-empty value before any request.
        builder.header("OT-Fetch-Type", fetchType)

        if (addRenameHeader) {
            builder.header("OT-Identifier-UpdateType", "Rename-Identifier")
        }
        // Only postConsentLog can set this, and only when its isExplicitConsent argument is true.
        if (shouldLogConsent) {
            builder.header("OT-Explicit-Consent", "true")
        }

        // The log line shows "[EXCLUDED]" for each credential value that was kept out of the
        // headers. When includeCredentials is true, the real values are logged.
        val loggedConsentString = if (includeCredentials) consentString else "[EXCLUDED]"
        val loggedTcfConsentString = if (includeCredentials) tcfConsentString else "[EXCLUDED]"
        val loggedAdditionalConsentString = if (includeCredentials) additionalConsentString else "[EXCLUDED]"
        val loggedGppConsentString = if (includeCredentials) gppConsentString else "[EXCLUDED]"

        OTLogger.debug("OTCMP", "API with headers : $cdnLoc, $appId, $lang, $sdkVersion, $deviceType, $countryCode, $regionCode, $loggedConsentString, $loggedTcfConsentString, $loggedAdditionalConsentString, $loggedGppConsentString, $fetchType")

        // Identifier values are masked in the log under the same includeCredentials rule,
        // independently of whether their headers were set above.
        val loggedIdentifier = if (includeCredentials) identifier else "[EXCLUDED]"
        val loggedIdentifierType = if (includeCredentials) identifierType else "[EXCLUDED]"
        // The sync profile auth token is a credential and is never written to the log
        val loggedSyncProfileAuth = if (syncProfileAuth.isNotEmpty()) "[REDACTED]" else syncProfileAuth
        OTLogger.debug("OTCMP", "profile headers: $loggedIdentifier, $loggedIdentifierType, $loggedSyncProfileAuth}")
        OTLogger.debug("OTCMP", "profile headers rename flow set: $addRenameHeader")
        // The offline flag is logged only for callers that asked for exclusion, because otherwise
        // it has no effect on the headers.
        if (excludePIICredentials) {
            OTLogger.debug("OTCMP", "Consent API - offline data flag: ${!includeCredentials}")
        }

        return builder
    }

    /** Builds the key that identifies a request together with the current header values. */
    fun buildRequestKey(requestType: String, url: String): String {
        // The active profile id is read from the raw default-user store, so requests made under
        // different profiles never share a key.
        val preferenceManager = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
            Context.MODE_PRIVATE
        )
        val profileId = preferenceManager.getString("OT_ACTIVE_PROFILE_ID", "") ?: ""

        // Every value that can change the request headers is part of the key. Two requests share a
        // key only when the URL, profile and all headers match. For example, changing only
        // countryCode from "US" to "DE" yields a different key, and a separate load.
        val list = listOf(
            requestType,
            url,
            profileId,
            cdnLoc,
            appId,
            lang,
            deviceType,
            sdkVersion,
            countryCode,
            regionCode,
            consentString,
            tcfConsentString,
            gppConsentString,
            additionalConsentString,
            identifier,
            identifierType,
            syncProfileAuth,
            fetchType,
            "Android",
            ucPurposeFlowEnabled.toString(),
            addRenameHeader.toString()
        )
        // The key is the fields joined by "|". For instance, buildRequestKey("pc", url) starts
        // with "pc|" + url + "|" + profileId.
        return list.joinToString("|")
    }

    /**
     * preferences is assigned first because the reads of the consent strings further down go
     * through it.
     */
    init {
        preferences = activePreferences(requestContext)

        // Rebuild the SDK params from the values saved in the active preferences
        val savedPreferences = activePreferences(requestContext)
        // Every saved value is read with a null default, so a key that was never stored leaves the
        // matching builder setter uncalled.
        val otRegionCodeString = savedPreferences.getString("OTT_REGION_CODE", null)
        val otCountryCodeString = savedPreferences.getString("OTT_COUNTRY_CODE", null)
        val otCreateConsentProfileString = savedPreferences.getString("OTT_CREATE_CONSENT_PROFILE_STRING", null)
        val otProfileSyncProfileString = savedPreferences.getString("OTT_PROFILE_SYNC_PROFILE_STRING", null)
        val otDataIdentifier = savedPreferences.getString("OTT_DATA_SUBJECT_IDENTIFIER", null)
        val otIdentifierType = savedPreferences.getString("OTT_IDENTIFIER_TYPE", null)
        val otSyncProfileAuth = savedPreferences.getString("OTT_PROFILE_SYNC_PROFILE_AUTH", null)
        val otTenantId = savedPreferences.getString("OTT_PROFILE_TENANT_ID", null)
        val otSyncGroupId = savedPreferences.getString("OTT_PROFILE_SYNC_GROUP_ID", null)

        // Build profile sync params
        var profileSyncParamsBuilder = OTProfileSyncParams.OTProfileSyncParamsBuilder.newInstance()

        if (otProfileSyncProfileString != null) {
            profileSyncParamsBuilder = profileSyncParamsBuilder.setSyncProfile(otProfileSyncProfileString)
        }
        if (otDataIdentifier != null) {
            profileSyncParamsBuilder = profileSyncParamsBuilder.setIdentifier(otDataIdentifier)
        }
        if (otIdentifierType != null) {
            profileSyncParamsBuilder = profileSyncParamsBuilder.setIdentifierType(otIdentifierType)
        }
        if (otSyncProfileAuth != null) {
            profileSyncParamsBuilder = profileSyncParamsBuilder.setSyncProfileAuth(otSyncProfileAuth)
        }
        if (otTenantId != null) {
            profileSyncParamsBuilder = profileSyncParamsBuilder.setTenantId(otTenantId)
        }
        if (otSyncGroupId != null) {
            profileSyncParamsBuilder = profileSyncParamsBuilder.setSyncGroupId(otSyncGroupId)
        }

        // The built sync params are read back further down through
        // restoredParams.getOtProfileSyncParams().
        val profileSyncParams = profileSyncParamsBuilder.build()

        var sdkParamsBuilder = OTSdkParams.SdkParamsBuilder.newInstance()
            .setProfileSyncParams(profileSyncParams)

        // Each SDK param is copied into the builder only when it was stored, so absent values stay
        // at the builder's defaults.
        if (otCreateConsentProfileString != null) {
            sdkParamsBuilder = sdkParamsBuilder.shouldCreateProfile(otCreateConsentProfileString)
        }
        val otApiVersionString = savedPreferences.getString("OTT_SDK_API_VERSION", null)
        if (otApiVersionString != null) {
            sdkParamsBuilder = sdkParamsBuilder.setAPIVersion(otApiVersionString)
        }
        if (otRegionCodeString != null) {
            sdkParamsBuilder = sdkParamsBuilder.setOTRegionCode(otRegionCodeString)
        }
        if (otCountryCodeString != null) {
            sdkParamsBuilder = sdkParamsBuilder.setOTCountryCode(otCountryCodeString)
        }
        val otUcPurposeFlowString = savedPreferences.getString("OTT_UC_PURPOSE_FLOW_ENABLED", null)
        if (otUcPurposeFlowString != null) {
            sdkParamsBuilder = sdkParamsBuilder.setUCPurposeFlowEnabled(otUcPurposeFlowString)
        }
        // restoredParams is used only inside init, to derive the field values below. It is not
        // kept on the instance.
        val restoredParams = sdkParamsBuilder.build()

        // getString with a "" default returns "" for a missing key, so a missing value yields an
        // empty header rather than a null.
        cdnLoc = preferences.getString("OTT_BLOBLOCATION", "")!!
        appId = preferences.getString("OTT_DOMAIN", "")!!
        lang = preferences.getString("OTT_LANG_CODE", "")!!
        // The device type is fixed per instance: "ctv" on connected TVs, otherwise "mobile".
        deviceType = if (CmpConfig.isConnectedTv(requestContext)) "ctv" else "mobile"

        val defaultVersionName = requestContext.getString(R.string.ot_sdk_version_name)
        val overrideVersion = restoredParams.getOTSdkAPIVersion()

        // The override is used only when it is non-empty and differs from the version resource.
        // For example, with a resource value of "X" and a stored override of "X" or "", the
        // resource value is used and logged at INFO. With a different non-empty override, that
        // override is used and a warning is logged.
        sdkVersion = if (!StringUtils.isNullOrEmpty(overrideVersion) && defaultVersionName != overrideVersion) {
            OTLogger.log("OneTrust", Log.WARN, "API version has been overridden. This feature is for testing only. Do not go live with an overridden API version.")
            overrideVersion!!
        } else {
            LogHelper.log("SDK api version not overridden, using SDK version = ", Log.INFO, defaultVersionName, "NetworkRequestHandler")
            defaultVersionName
        }

        // Resolve initial geographical locations using restored configuration parameters
        val cc = restoredParams.getOTCountryCode()
        // Country and region codes keep their empty defaults unless the restored params carry a
        // non-empty value. An empty value means buildHeaders leaves the header off.
        if (cc != null && cc.isNotEmpty()) {
            countryCode = cc
        }
        val rc = restoredParams.getOTRegionCode()
        if (rc != null && rc.isNotEmpty()) {
            regionCode = rc
        }

        // Resolve baseline consent parameters and layers from the shared active preferences container
        val otConsent = preferences.getString("OT_CMP_OT_CONSENT_STR", "")
        if (otConsent != null && otConsent.isNotEmpty()) {
            consentString = otConsent
        }

        // The value sent as the TCF header prefers IABGPP_2_String. It falls back to
        // IABTCF_TCString only when the first is missing or empty.
        var tcString = preferences.getString("IABGPP_2_String", "")
        if (tcString.isNullOrEmpty()) {
            tcString = preferences.getString("IABTCF_TCString", "")
        }
        if (tcString != null && tcString.isNotEmpty()) {
            tcfConsentString = tcString
        }

        // The GPP header string and the additional-consent string are each taken only when
        // non-empty. Otherwise they stay empty and their headers are omitted.
        val gs = preferences.getString("IABGPP_HDR_GppString", "")
        if (gs != null && gs.isNotEmpty()) {
            gppConsentString = gs
        }

        val ac = preferences.getString("IABTCF_AddtlConsent", "")
        if (ac != null && ac.isNotEmpty()) {
            additionalConsentString = ac
        }

        // Parse user identifiers and synchronization profile credentials from the restored params
        val restoredSyncParams = restoredParams.getOtProfileSyncParams()
        // The default fetch type holds unless the sync-profile check below upgrades it.
        fetchType = "APP_DATA_ONLY"

        // Each sync credential is copied only when non-empty, so an empty stored value never
        // overwrites the field's empty default with a blank header.
        if (restoredSyncParams != null) {
            val syncProfileAuth = restoredSyncParams.getSyncProfileAuth()
            if (syncProfileAuth != null && syncProfileAuth.isNotEmpty()) {
                this@NetworkRequestHandler.syncProfileAuth = restoredSyncParams.getSyncProfileAuth().toString()
            }
            val ident = restoredSyncParams.getIdentifier()
            if (ident != null && ident.isNotEmpty()) {
                identifier = restoredSyncParams.getIdentifier().toString()
            }
            val identType = restoredSyncParams.getIdentifierType()
            if (identType != null && identType.isNotEmpty()) {
                identifierType = restoredSyncParams.getIdentifierType().toString()
            }
        }

        val syncProfileActive = restoredSyncParams?.getSyncProfile()
        // The fetch type is upgraded only when the sync-profile string is non-empty and toBoolean
        // reads it as true, which is a case-insensitive match on "true". For example, "TRUE"
        // switches to APP_DATA_AND_SYNC_PROFILE, while "yes" or "1" keep APP_DATA_ONLY and log the
        // INFO line.
        if (restoredSyncParams != null && syncProfileActive != null && syncProfileActive.isNotEmpty() && restoredSyncParams.getSyncProfile().toBoolean()) {
            fetchType = "APP_DATA_AND_SYNC_PROFILE"
        } else {
            OTLogger.log("NetworkRequestHandler", Log.INFO, "OT Profile Sync params not set, sending syncProfile false.")
        }

        val ucFlow = restoredParams.getUCPurposeFlowEnabled()
        // The same parse is applied here: only a case-insensitive "true" enables the UC purpose
        // flow, and anything else, including a missing value, gives false.
        ucPurposeFlowEnabled = if (ucFlow != null && ucFlow.isNotEmpty()) {
            restoredParams.getUCPurposeFlowEnabled().toBoolean()
        } else {
            false
        }

        val activePrefs = activePreferences(requestContext)
        // The rename flag comes from defaultPreferences, so it applies to whichever profile is
        // active.
        addRenameHeader = defaultPreferences.getBoolean("OT_CMP_ADD_RENAME_HEADER", false)
    }

    /** Enqueues a one-time worker that logs the stored consent payload and records it in preferences. */
    fun enqueueConsentWorker(
        consentUrl: String,
        payloadId: String,
        isProxy: Boolean,
        templateId: String?,
        isExplicitConsent: Boolean
    ): Pair<OneTimeWorkRequest, WorkManager> {
        // The same timestamp goes into the worker input and into OT_CMP_SDK_LAST_SYNCED_TIME, so
        // the record and the worker agree on the submission time.
        val submissionTimestamp = System.currentTimeMillis()
        // The worker gets only the payload id, not the payload itself, so the payload must already
        // be stored under that id in defaultPreferences. Both callers here store it before
        // enqueueing. templateId may be null.
        val inputData = Data.Builder()
            .putString("ot_cmp_consent_log_base_url", "https://mobile-data.onetrust.io/cfw/cmp/v1/save-log-consent")
            .putString("ot_cmp_consent_log_end_point", consentUrl)
            .putString("ot_cmp_payload_id", payloadId)
            .putBoolean("ot_cmp_consent_isProxy", isProxy)
            .putLong("ot_cmp_timestamp", submissionTimestamp)
            .putString("ot_cmp_template_type", templateId)
            .putBoolean("ot_cmp_explicit_consent", isExplicitConsent)
            .build()

        // The worker runs only with a connected network. The request uses exponential backoff
        // starting at 10000 ms when WorkManager retries it.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Build a WorkRequest for a one-time consent logging task
        val workRequest = OneTimeWorkRequest.Builder(OTCMPConsentLoggingWorker::class.java)
            .setInputData(inputData)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS)
            .build()

        // Store last sync time
        defaultPreferences.edit { putLong("OT_CMP_SDK_LAST_SYNCED_TIME", submissionTimestamp) }

        // Store worker ID
        defaultPreferences.edit { putString("OT_CMP_SDK_LAST_WORKER_ID", workRequest.id.toString()) }

        // Write last worker payload JSON to SharedPreferences
        val payloadJson = JSONObject().apply {
            // This record mirrors the worker id, endpoint and payload id, which the pending-work
            // recovery reads from defaultPreferences to locate the stored payload.
            put("OT_CMP_SDK_LAST_WORKER_ID", workRequest.id.toString())
            put("ot_cmp_consent_log_end_point", consentUrl)
            put("ot_cmp_payload_id", payloadId)
        }
        // Each call overwrites the previous record. Only the most recently enqueued worker is
        // tracked, including in callSaveConsentApi's proxy fallback, where the direct worker
        // replaces the proxy one.
        defaultPreferences.edit { putString("OT_CMP_SDK_LAST_WORKER_PAYLOAD", payloadJson.toString()) }

        // Resolve the WorkManager container and register the task instance
        val workManager = WorkManager.getInstance(context)
        // All records are written before enqueue, so they are already present in
        // defaultPreferences when the worker starts.
        workManager.enqueue(workRequest)
        // The request and manager are returned so callers can observe the worker's state, as
        // callSaveConsentApi does for the proxy fallback.
        return Pair(workRequest, workManager)
    }

    /**
     * UCP consent is always enqueued to the direct endpoint. There is no proxy lookup, the
     * template type is "UCP", and the payload is the caller's string as given.
     */
    fun saveUcpConsent(
        inputString: String,
        environment: String,
        isExplicitConsent: Boolean,
    ) {
        // The environment only chooses which variant of the save-log endpoint is used. The base
        // URL of the client comes from getBaseUrl.
        val consentUrl = CmpConfig.getEnvironmentUrl(environment, "https://mobile-data.onetrust.io/cfw/cmp/v1/save-log-consent")
        OTLogger.info("NetworkRequestHandler", "Starting work manager call")
        val payloadId = UUID.randomUUID().toString()
        // The payload is stored under a random UUID key. The worker looks it up through the
        // ot_cmp_payload_id input, so the two must match.
        defaultPreferences.edit { putString(payloadId, inputString) }
        OTLogger.debug("OTCMP", "callSaveConsentApi for UCP: $inputString")
        try {
            enqueueConsentWorker(
                consentUrl,
                payloadId,
                false,
                "UCP",
                isExplicitConsent
            )
        } catch (e: MalformedURLException) {
            OTLogger.error("NetworkRequestHandler", "Error while logging consent: ${e.message}")
        }
    }

    /** Logs consent right away on the calling thread and reports the outcome to [callback]. */
    fun callSaveConsentSynchronous(
        type: String,
        environment: String,
        authenticatedData: AuthenticatedConsentFlowStatusData?,
        updateConsentState: Boolean,
        callback: OTCallback?,
        ageRange: ProfileAgeRange?
    ) {
        // The HTTP call runs on the calling thread through postConsentLog, with up to three
        // retries. It must therefore not be called on the main thread.
        val consentUrl = CmpConfig.getEnvironmentUrl(environment, "https://mobile-data.onetrust.io/cfw/cmp/v1/save-log-consent")
        OTLogger.info("NetworkRequestHandler", "Starting work manager call, callSaveConsentSynchronous")
        // The payload builder is called with false for its boolean argument. ageRange is passed
        // along for age-gate logging.
        val payload = CmpConfig.buildConsentLogPayload(type, false, context, ageRange)
        // Only the AGEGATE_RANGE type stops on an empty payload, reporting code -2 without any
        // network call. Other types with an empty payload are still posted.
        if (payload.isEmpty() && type == "AGEGATE_RANGE") {
            callback?.onFailure(OTResponse("OTError", -2, "Empty AgeGate range found and not logging consent", ""))
            return
        }
        // A separate handler is created so the authenticated overlay does not change this
        // instance's header fields. The new handler also reads the preferences as they stand now.
        val requestHandler = NetworkRequestHandler(context)
        try {
            if (authenticatedData != null) {
                // The authenticated values replace the four consent strings on the new handler
                // before its request is built.
                requestHandler.applyAuthenticatedConsent(authenticatedData)
            }
            // The third argument false means OT-Explicit-Consent is never sent from this path.
            // Offline-sourced data still strips the credential headers.
            val response = requestHandler.postConsentLog(consentUrl, payload, false)
            // On success, the response is stored only when its body is non-empty. The success
            // callback fires either way, even after the "Empty response body" error log.
            if (response != null && HttpStatusChecks.isSuccess(response.code())) {
                if (!response.body().isNullOrEmpty()) {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        ConsentDataManager(context).saveConsentData(responseBody, updateConsentState)
                        OTLogger.info("callSaveConsentSynchronous", "Consent logging succeeded, updated storage")
                    }
                } else {
                    OTLogger.error("callSaveConsentSynchronous", "Empty response body received")
                }
                OTLogger.info("callSaveConsentSynchronous", "Consent logging succeeded")
                callback?.onSuccess(OTResponse("OTSuccess", 1, "Consent logged successfully", ""))
            } else {
                // A null response, for example from a null call, is reported as HTTP -1 with
                // failure code 3.
                val code = response?.code() ?: -1
                OTLogger.error("callSaveConsentSynchronous", "Consent logging failed: HTTP $code")
                callback?.onFailure(OTResponse("OTError", 3, "Consent logging failed: HTTP $code", ""))
            }
            OTLogger.debug("OTCMP", "callSaveConsentApi: $payload")
        } catch (e: IOException) {
            OTLogger.error("callSaveConsentSynchronous", "Network error while logging consent: ${e.message}")
            callback?.onFailure(OTResponse("OTError", 3, "Network error while logging consent: ${e.message}", ""))
        } catch (e: Exception) {
            OTLogger.error("callSaveConsentSynchronous", "Error while logging consent: ${e.message}")
            callback?.onFailure(OTResponse("OTError", 3, "Error while logging consent: ${e.message}", ""))
        }
    }

    /**
     * Stores the consent payload and logs it through a worker. With a proxy configured the proxy
     * is tried first and the direct endpoint is enqueued when the proxied request does not succeed.
     */
    fun callSaveConsentApi(type: String, environment: String, isExplicit: Boolean, hideBanner: Boolean) {
        // The payload is stored under a fresh UUID before anything is enqueued, so both the proxy
        // and the direct worker read the same stored payload.
        val consentUrl = CmpConfig.getEnvironmentUrl(environment, "https://mobile-data.onetrust.io/cfw/cmp/v1/save-log-consent")
        OTLogger.info("NetworkRequestHandler", "Starting work manager call")
        val payloadId = UUID.randomUUID().toString()
        val templateType = preferences.getString("OT_CMP_TEMPLATE_TYPE", "")
        // Hiding the banner is written to the active preferences at once, before the consent is
        // sent or logged.
        if (hideBanner) {
            preferences.edit { putBoolean("OT_CMP_SHOW_BANNER", false) }
        }
        val payload = CmpConfig.buildConsentPayload(type, isExplicit, context)
        defaultPreferences.edit { putString(payloadId, payload) }
        OTLogger.debug("OTCMP", "callSaveConsentApi: $payload")
        var networkCallback: OTNetworkRequestCallback? = null
        try {
            // Constructing the URL can throw MalformedURLException. The catch below logs it, and
            // no worker is enqueued at all in that case.
            val logConsent = OTProxyType.LogConsent(URL(consentUrl))
            val proxyUrl = OTCustomConfigurator.getProxyDomainURLString(logConsent)
            // With a proxy configured, the direct endpoint is enqueued only after the proxy worker
            // FAILED (a CANCELLED one was already logged by the pending-work recovery).
            if (!proxyUrl.isNullOrEmpty()) {
                val (workRequest, workManager) = enqueueConsentWorker(proxyUrl, payloadId, true, templateType, isExplicit)
                // The fallback enqueues the direct endpoint with isProxy false, the same payload
                // id and the same template. It runs only when the callback reports failure.
                networkCallback = OTNetworkRequestCallback { isSuccess ->
                    if (!isSuccess) {
                        enqueueConsentWorker(consentUrl, payloadId, false, templateType, isExplicit)
                    }
                }
                // The LiveData for this exact worker id is observed, so other workers' state
                // changes never trigger the fallback.
                val workInfoLiveData = workManager.getWorkInfoByIdLiveData(workRequest.id)
                // observeForever must be called on the main thread, so it is posted there. The
                // observer removes itself on the first finished state, so the fallback runs at most once.
                Handler(Looper.getMainLooper()).post { workInfoLiveData.observeForever(object : Observer<WorkInfo?> {
                    override fun onChanged(value: WorkInfo?) {
                        if (value != null && value.state.isFinished) {
                            workInfoLiveData.removeObserver(this)
                            // Only FAILED maps to false. SUCCEEDED and CANCELLED both report
                            // success, so neither of them enqueues the direct worker.
                            networkCallback?.onNetworkRequestResult(value.state != WorkInfo.State.FAILED)
                        }
                    }
                }) }
                // The early return keeps the direct worker from being enqueued right away while
                // the proxy attempt is pending.
                return
            }
            // With no proxy configured, the consent goes straight to the direct endpoint.
            enqueueConsentWorker(consentUrl, payloadId, false, templateType, isExplicit)
        } catch (e: MalformedURLException) {
            OTLogger.error("NetworkRequestHandler", "Error while logging consent: ${e.message}")
        }
    }

    /**
     * A stored last-worker id counts as a pending request. An id that is null or empty means there
     * is none. The flag and this handler are passed to UcpDataFetcher, which is run at once.
     */
    fun fetchUCPData(ucpCallback: OTCallback, sdk: OTPublishersHeadlessSDK?) {
        val workerId = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").preferences
            .getString("OT_CMP_SDK_LAST_WORKER_ID", null)
        val hadPendingRequest = !workerId.isNullOrEmpty()
        OTLogger.debug("OTCMP", "UCP: fetchUCPData called, hadPendingRequest: $hadPendingRequest, workerId: $workerId")
        UcpDataFetcher(this, sdk, hadPendingRequest, ucpCallback).invoke()
    }

    /**
     * Updates the stored consent string with the latest value from SharedPreferences.
     * Ensures the in-memory consent string is synchronized with persistent storage for UCP.
     */
    fun refreshConsentString() {
        // An empty or missing stored value leaves the current consentString unchanged, so the
        // header keeps its previous value rather than being dropped.
        val latestConsent = preferences.getString("OT_CMP_OT_CONSENT_STR", "")
        if (!latestConsent.isNullOrEmpty()) {
            consentString = latestConsent
            OTLogger.debug("OTCMP", "UCP: Refreshed OT consent string: $latestConsent")
        } else {
            OTLogger.debug("OTCMP", "UCP: No OT consent string found to refresh")
        }
    }

    /**
     * Each call builds its own client from the default client's builder. Its interceptor asks
     * buildHeaders to exclude credentials for offline-sourced data and adds OT-Explicit-Consent
     * when isExplicitConsent is true.
     */
    fun postConsentLog(endPoint: String, consentInputStr: String, isExplicitConsent: Boolean = false): Response<String>? {
        val client = ApiClientHelper.getDefaultClient().newBuilder()

        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(ApiClientHelper.getBaseUrl())
            .addConverterFactory(ScalarsConverterFactory.create())

        client.addInterceptor { chain ->
            val original = chain.request()

            val newRequest = buildHeaders(original, true, isExplicitConsent)
                .method(original.method, original.body)
                .build()
            ApiClientHelper.logRequest("CONSENT API", newRequest)
            chain.proceed(newRequest)
        }

        val builtClient = client.build()

        val retrofit = retrofitBuilder.client(builtClient).build()

        val apiInterface = retrofit.create(ConsentApiService::class.java)

        val call = apiInterface.postPayload(endPoint, consentInputStr)
        // With maxRetries 3, a retryable failure is tried up to four times in all before
        // executeWithRetry gives up.
        return ApiClientHelper.executeWithRetry(call, 3)
    }

    /**
     * DSAR requests always carry the credential headers, whatever the data source, and go through
     * the postPayloadRetry endpoint method.
     */
    fun postDsarRequest(endPoint: String, dsarPayload: String): Response<String>? {
        val client = ApiClientHelper.getDefaultClient().newBuilder()

        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(ApiClientHelper.getBaseUrl())
            .addConverterFactory(ScalarsConverterFactory.create())

        client.addInterceptor { chain ->
            val original = chain.request()

            val newRequest = buildHeaders(original, excludePIICredentials = false, shouldLogConsent = false)
                .method(original.method, original.body)
                .build()
            ApiClientHelper.logRequest("DSAR API", newRequest)
            chain.proceed(newRequest)
        }

        val apiInterface = retrofitBuilder
            .client(client.build())
            .build()
            .create(ConsentApiService::class.java)

        // The same four-attempt limit as in postConsentLog applies to retryable failures here.
        val call = apiInterface.postPayloadRetry(endPoint, dsarPayload)
        return ApiClientHelper.executeWithRetry(call, 3)
    }

    /**
     * Overlays the given consent data onto the values sent as request headers.
     */
    fun applyAuthenticatedConsent(authenticatedData: AuthenticatedConsentFlowStatusData) {
        // All four values are replaced unconditionally. An empty string from authenticatedData
        // clears the stored value, and buildHeaders then omits that header.
        consentString = authenticatedData.otConsentStr
        tcfConsentString = authenticatedData.iabTcString
        gppConsentString = authenticatedData.gppString
        additionalConsentString = authenticatedData.gacString
    }

    /** Stores fetched banner data and refreshes the consent state that depends on it. */
    fun saveBannerData(fetchedData: String, sdk: OTPublishersHeadlessSDK?) {
        // The flow status is read before the new banner data is stored, so syncAuthenticatedConsent
        // compares the previous state with the new consent date.
        val tempFlowStatusData = AuthenticatedConsentManager(context).getAuthenticatedConsent()

        // An empty date is passed on when the payload lacks storageKeys.OT_LastConsentedDate or
        // cannot be parsed.
        val consentDate = extractConsentDate(fetchedData)
        ConsentDataManager(context).saveBannerData(fetchedData, sdk, consentDate)
        // Offline data is flushed only after the fetched banner data has been saved.
        ConsentDataManager(context).flushOfflineData()
        CmpConfig.updateBannerState(context)
        CmpPreferences(context).setDataStale(false)
        // In this class the download status is 1 after banner data, 2 after Preference Center data
        // and 3 after vendor data.
        CmpPreferences(context).saveDataDownloadStatus(1, context)
        // The sync compares the flow status captured before the save with the new consent date.
        // That is why the capture happens first.
        val authenticatedConsentData = AuthenticatedConsentManager(context).syncAuthenticatedConsent(tempFlowStatusData, consentDate)
        var isAgeRangeSyncSuccessful = false
        sdk?.checkAndUpdateAgeRangeSync(isAgeRangeSyncSuccessful, authenticatedConsentData)

        // The active profile store is resolved again here, so the maps below come from the current
        // profile.
        val activePrefs = activePreferences(context)
        val consentStatusMap = activePrefs.getString("OT_CMP_CONSENT_STATUS_MAP", null)
        val liStatusMap = activePrefs.getString("OT_CMP_LI_STATUS_MAP", null)
        if (!consentStatusMap.isNullOrEmpty()) {
            JSONObject(consentStatusMap)
        }
        if (!liStatusMap.isNullOrEmpty()) {
            JSONObject(liStatusMap)
        }
        // The consent status map is persisted only when it parses to a non-empty object. The SDK
        // id map is persisted whenever it parses, even when empty.
        val consentPersister = ConsentPersister(context)
        val sdkIds = activePrefs.getString("OT_CMP_SDK_IDS", "")
        val statusMap = activePrefs.getString("OT_CMP_CONSENT_STATUS_MAP", "")
        val sdkIdsJson = if (!sdkIds.isNullOrEmpty()) JSONObject(sdkIds) else null
        val statusMapJson = if (!statusMap.isNullOrEmpty()) JSONObject(statusMap) else null
        if (statusMapJson != null && statusMapJson.length() > 0) {
            consentPersister.saveConsentStatus(statusMapJson)
        }
        if (sdkIdsJson != null) {
            consentPersister.saveConsentStatus(sdkIdsJson)
        }
    }

    /** Loads Preference Center data, sharing one load among requests with the same key. */
    fun getPreferenceCenterData(sdk: OTPublishersHeadlessSDK?, url: String, hasFallback: Boolean): JSONObject {
        // The key built from "pc", the URL and every header value decides which requests share a
        // load. The result is cast to JSONObject, which fetchPreferenceCenterWithProxy returns
        // with a "PC" entry.
        return RequestDeduplicator.postIfAbsent(
            buildRequestKey("pc", url),
            SdkReinitAction(sdk),
            { fetchPreferenceCenterWithProxy(sdk, url, hasFallback) }
        ) as JSONObject
    }

    /** Loads the vendor list, sharing one load among requests with the same key. */
    fun getVendorListData(sdk: OTPublishersHeadlessSDK?, url: String, hasFallback: Boolean): JSONObject {
        // The key uses "vendor", so it never collides with a Preference Center key for the same
        // URL. The shared result carries a "VL" entry.
        return RequestDeduplicator.postIfAbsent(
            buildRequestKey("vendor", url),
            SdkReinitAction(sdk),
            { fetchVendorListWithProxy(sdk, url, hasFallback) }
        ) as JSONObject
    }

    /**
     * Fetches banner data through the configured proxy and falls back to the direct endpoint
     * when no proxy is set or the proxy call fails.
     */
    fun fetchBannerWithProxy(sdk: OTPublishersHeadlessSDK?, url: String, hasFallback: Boolean): String {
        // The direct client is created lazily, so it is built only when the direct endpoint is
        // actually called.
        val apiService = lazy { createApiFor(ApiClientHelper.newDataClientBuilder(), "Banner API") }
        // A malformed url throws MalformedURLException out of this method. It is not caught here.
        val data = OTProxyType.BannerData(URL(url))
        val proxyUrl = OTCustomConfigurator.getProxyDomainURLString(data)

        if (!proxyUrl.isNullOrEmpty()) {
            // The proxy call has its own client and is executed once, with no retry.
            val proxyCall = ApiClientHelper.newDataClientBuilder().let { createApiFor(it, "Banner API (proxy)") }.getUrl(proxyUrl)
            return try {
                val response = proxyCall?.execute()
                OTLogger.info("NetworkRequestHandler", "Requesting OTT data from : $proxyUrl")
                OTLogger.info("NetworkRequestHandler", "Banner response code = ${response?.code()}")
                // A valid proxy response is saved the same way saveBannerData saves it, then
                // applySavedConsents runs as well. Here the download status is written before the
                // data is saved, and the ConsentPersister step is not part of this path.
                if (isValidJsonResponse(response)) {
                    val responseBody = response?.body().toString()
                    val tempFlowStatusData = AuthenticatedConsentManager(context).getAuthenticatedConsent()
                    CmpPreferences(context).saveDataDownloadStatus(1, context)
                    val consentDate = extractConsentDate(responseBody)
                    ConsentDataManager(context).saveBannerData(responseBody, sdk, consentDate)
                    ConsentDataManager(context).flushOfflineData()
                    CmpConfig.updateBannerState(context)
                    CmpPreferences(context).setDataStale(false)
                    OTLogger.info("OTCMP", "Banner data fetch api success :  $response")
                    val authenticatedConsentData = AuthenticatedConsentManager(context).syncAuthenticatedConsent(tempFlowStatusData, consentDate)
                    var isAgeRangeSyncSuccessful = false
                    sdk?.checkAndUpdateAgeRangeSync(isAgeRangeSyncSuccessful, authenticatedConsentData)
                    ConsentDataManager(context).applySavedConsents()
                    responseBody
                } else {
                    // A non-200 or non-JSON proxy response falls back to the direct fetch, which
                    // keeps the caller's hasFallback.
                    fetchBannerData(apiService.value.getUrl(url), url, sdk, hasFallback)
                }
            } catch (e: Exception) {
                OTLogger.error("OTCMP", "Banner data fetch api failed on proxy : ${e.message}")
                // Any proxy exception, including a network error, also falls back to the direct
                // fetch. Both proxy branches return, so the direct call below is reached only when
                // no proxy is configured.
                fetchBannerData(apiService.value.getUrl(url), url, sdk, hasFallback)
            }
        }
        // No proxy configured - direct call.
        return fetchBannerData(apiService.value.getUrl(url), url, sdk, hasFallback)
    }

    /**
     * Executes the Preference Center fetch and stores the data on success. On a network failure
     * with [hasFallback] set, the fetch is retried in the background.
     */
    fun fetchPreferenceCenter(call: Call<String>?, url: String, sdk: OTPublishersHeadlessSDK?, hasFallback: Boolean): String {
        OTLogger.debug("OTCMP", "PC fetch, hasFallback=$hasFallback (fail fast + background retry when true)")
        // With a fallback, there is a single attempt and any network error is retried in the
        // background. Without one, there are up to three retries, four attempts in all, and no
        // background retry.
        val maxRetries = if (hasFallback) 0 else 3

        return try {
            val response = ApiClientHelper.executeWithRetry(call, maxRetries)
            OTLogger.info("NetworkRequestHandler", "PC fetch for url $url")
            OTLogger.info("NetworkRequestHandler", "PC response code = ${response?.code()}")
            var responseBody = ""
            // Only a 200 response whose body is wrapped in braces is saved, and then status 2 is
            // recorded.
            if (isValidJsonResponse(response)) {
                responseBody = response?.body().toString()
                OTLogger.debug("OTCMP", "PC data fetch api success :  $responseBody")
                ConsentDataManager(context).savePcData(responseBody, sdk)
                CmpPreferences(context).saveDataDownloadStatus(2, context)
            } else {
                // The literal "error" is the failure result returned to callers. The error body is
                // only logged.
                responseBody = "error"
                val errorBody = response?.errorBody()?.string() ?: "Unknown error"
                OTLogger.error("OTCMP", "API failed: $errorBody")
            }
            // The response time is logged with 11 for Preference Center calls, 12 for vendor calls
            // and 10 for banner calls. A null response skips it.
            response?.raw()?.let { rawResponse ->
                CmpConfig.logResponseTime(
                    rawResponse.receivedResponseAtMillis,
                    rawResponse.sentRequestAtMillis,
                    11
                )
            }
            responseBody
        } catch (e: Exception) {
            OTLogger.error("OTCMP", "PC data fetch api failed : $e")
            // Only IOExceptions start a background retry, and only when hasFallback is set. The
            // background save passes a null sdk.
            if (hasFallback && e is IOException) {
                retryInBackground("PC API (bg-retry)", url) { body ->
                    ConsentDataManager(context).savePcData(body, null)
                    CmpPreferences(context).saveDataDownloadStatus(2, context)
                }
            }
            "error"
        }
    }

    /**
     * Fetches the Preference Center (Consent) configuration with fallback proxy logic.
     * Checks for a custom consent proxy domain first, and falls back to direct fetch on failure.
     */
    fun fetchPreferenceCenterWithProxy(sdk: OTPublishersHeadlessSDK?, url: String, hasFallback: Boolean): JSONObject {
        // The result is always a JSONObject with one "PC" entry, whose value is either the fetched
        // body or "error".
        OTLogger.info("NetworkRequestHandler", url)
        val apiService = lazy { createApiFor(ApiClientHelper.newDataClientBuilder(), "PC API") }
        val data = OTProxyType.PreferenceCenterData(URL(url))
        val proxyUrl = OTCustomConfigurator.getProxyDomainURLString(data)
        val jsonObject = JSONObject()
        val responseBody: String

        if (!proxyUrl.isNullOrEmpty()) {
            // The proxy call is tried once. Any failure falls back to fetchPreferenceCenter on the
            // original url.
            val proxyCall = ApiClientHelper.newDataClientBuilder().let { createApiFor(it, "PC API (proxy)") }.getUrl(proxyUrl)
            responseBody = try {
                val response = proxyCall?.execute()
                OTLogger.info("NetworkRequestHandler", "PC response code = ${response?.code()}")
                val body: String
                // On proxy success the data is also marked fresh with setDataStale(false). The
                // direct path in fetchPreferenceCenter does not do that.
                if (isValidJsonResponse(response)) {
                    body = response?.body().toString()
                    OTLogger.debug("OTCMP", "PC data fetch api success :  $body")
                    ConsentDataManager(context).savePcData(body, sdk)
                    CmpPreferences(context).setDataStale(false)
                    CmpPreferences(context).saveDataDownloadStatus(2, context)
                } else {
                    // For an invalid proxy response, the direct fetch logs its own timing, and
                    // then the proxy timing below is logged too.
                    body = fetchPreferenceCenter(
                        apiService.value.getUrl(url), url, sdk, hasFallback
                    )
                }
                response?.raw()?.let { rawResponse ->
                    CmpConfig.logResponseTime(
                        rawResponse.receivedResponseAtMillis,
                        rawResponse.sentRequestAtMillis,
                        11
                    )
                }
                body
            } catch (e: Exception) {
                OTLogger.error("OTCMP", "PC data fetch api failed on proxy : $e")
                fetchPreferenceCenter(
                    apiService.value.getUrl(url), url, sdk, hasFallback
                )
            }
        } else {
            responseBody = fetchPreferenceCenter(
                apiService.value.getUrl(url), url, sdk, hasFallback
            )
        }
        // put returns the same JSONObject, so the filled object is returned directly.
        return jsonObject.put("PC", responseBody)
    }

    /**
     * Executes the vendor metadata fetch via the OneTrust API service.
     * Handles API call retries, logging, and saves the fetched vendor data to [ConsentDataManager].
     */
    fun fetchVendorList(call: Call<String>?, url: String, sdk: OTPublishersHeadlessSDK?, hasFallback: Boolean): String {
        // This mirrors fetchPreferenceCenter with vendor-specific storage (saveVendorData, status
        // 3) and timing code 12.
        OTLogger.info("NetworkRequestHandler", url)
        OTLogger.debug("OTCMP", "Vendor fetch, hasFallback=$hasFallback (fail fast + background retry when true)")
        // The attempt count follows the same rule: one attempt with a fallback, up to four
        // without.
        val maxRetries = if (hasFallback) 0 else 3

        return try {
            val response = ApiClientHelper.executeWithRetry(call, maxRetries)
            var responseBody = ""
            // Only a valid JSON response is saved, and the response code is logged only on this
            // path.
            if (isValidJsonResponse(response)) {
                responseBody = response?.body().toString()
                OTLogger.debug("OTCMP", "Vendor data fetch api success :  $response")
                OTLogger.info("NetworkRequestHandler", "VL response code = ${response?.code()}")
                ConsentDataManager(context).saveVendorData(responseBody, sdk)
                CmpPreferences(context).saveDataDownloadStatus(3, context)
            } else {
                // The "error" literal is returned, so callers such as fetchVendorListWithProxy can
                // tell a failure from data.
                responseBody = "error"
                val errorBody = response?.errorBody()?.string() ?: "null response or error body"
                OTLogger.error("OTCMP", "API failed: $errorBody")
            }
            // Timing uses code 12, the vendor-list counterpart of the Preference Center's 11.
            response?.raw()?.let { rawResponse ->
                CmpConfig.logResponseTime(
                    rawResponse.receivedResponseAtMillis,
                    rawResponse.sentRequestAtMillis,
                    12
                )
            }
            responseBody
        } catch (ex: Exception) {
            OTLogger.error("OTCMP", "Vendor data fetch api failed : $ex")
            // The background retry saves vendor data with a null sdk and records status 3 when it
            // succeeds.
            if (hasFallback && ex is IOException) {
                retryInBackground("VL API (bg-retry)", url) { body ->
                    ConsentDataManager(context).saveVendorData(body, null)
                    CmpPreferences(context).saveDataDownloadStatus(3, context)
                }
            }
            "error"
        }
    }

    /**
     * Fetches the Vendor List with proxy fallback and dynamic Retrofit client creation.
     */
    fun fetchVendorListWithProxy(sdk: OTPublishersHeadlessSDK?, url: String, hasFallback: Boolean): JSONObject {
        // The direct client is built only if the proxy is absent or fails, through the lazy.
        val apiService = lazy { createApiFor(ApiClientHelper.newDataClientBuilder(), "VL API") }
        val data = OTProxyType.VendorData(URL(url))
        val proxyUrl = OTCustomConfigurator.getProxyDomainURLString(data)
        val jsonObject = JSONObject()
        val responseBody: String

        if (!proxyUrl.isNullOrEmpty()) {
            // The proxy client is separate from the lazy direct one, so a proxy failure does not
            // change the direct client.
            val proxyCall = ApiClientHelper.newDataClientBuilder().let { createApiFor(it, "VL API (proxy)") }.getUrl(proxyUrl)
            responseBody = try {
                OTLogger.info("NetworkRequestHandler", url)
                val response = proxyCall?.execute()
                val body: String
                // On proxy success the vendor data is saved, marked fresh and given status 3
                // without any retry.
                if (isValidJsonResponse(response)) {
                    body = response?.body().toString()
                    OTLogger.debug("OTCMP", "Vendor data fetch api success :  $response")
                    OTLogger.info("NetworkRequestHandler", "VL response code = ${response?.code()}")
                    ConsentDataManager(context).saveVendorData(body, sdk)
                    CmpPreferences(context).setDataStale(false)
                    CmpPreferences(context).saveDataDownloadStatus(3, context)
                } else {
                    // An invalid proxy response is retried directly with the caller's hasFallback
                    // rules.
                    body = fetchVendorList(
                        apiService.value.getUrl(url), url, sdk, hasFallback
                    )
                }
                // The proxy response time is logged even after the direct fallback has logged its
                // own.
                response?.raw()?.let { rawResponse ->
                    CmpConfig.logResponseTime(
                        rawResponse.receivedResponseAtMillis,
                        rawResponse.sentRequestAtMillis,
                        12
                    )
                }
                body
            } catch (e: Exception) {
                OTLogger.error("OTCMP", "Vendor data fetch api failed on proxy : $e")
                // A proxy exception is not retried on the proxy; it goes straight to the direct
                // endpoint.
                fetchVendorList(
                    apiService.value.getUrl(url), url, sdk, hasFallback
                )
            }
        } else {
            responseBody = fetchVendorList(
                apiService.value.getUrl(url), url, sdk, hasFallback
            )
        }
        // The result always carries one "VL" entry, holding data or "error".
        return jsonObject.put("VL", responseBody)
    }

    /**
     * Returns the banner body on success, the server's error body text when there is one, or ""
     * otherwise. It never returns "error".
     */
    fun fetchBannerData(
        call: Call<String>?,
        url: String,
        sdk: OTPublishersHeadlessSDK?,
        hasFallback: Boolean,
    ): String {
        var responseBody = ""
        OTLogger.debug("OTCMP", "Banner fetch, hasFallback=$hasFallback (fail fast + background retry when true)")
        // The same rule applies: one attempt with a fallback, otherwise up to three retries.
        val maxRetries = if (hasFallback) 0 else 3
        try {
            // A null call makes executeWithRetry return null. The !! then throws a
            // NullPointerException, which the generic catch logs, and "" is returned.
            val response = ApiClientHelper.executeWithRetry(call, maxRetries)!!
            OTLogger.info("NetworkRequestHandler", "Requesting OTT data from : $url")
            OTLogger.info("NetworkRequestHandler", "Banner response code = ${response.code()}")
            // Only a valid JSON banner goes through saveBannerData, which stores it and runs all
            // dependent updates.
            if (isValidJsonResponse(response)) {
                responseBody = response.body().toString()
                saveBannerData(responseBody, sdk)
                OTLogger.info("OTCMP", "Banner data fetch api success :  $response")
            } else {
                // A non-empty error body becomes the return value, so the caller receives raw
                // error text instead of "".
                val errorBodyString = response.errorBody()?.string() ?: ""
                OTLogger.error("OTCMP", "Banner API error: $errorBodyString")
                if (errorBodyString.isNotEmpty()) {
                    OTLogger.error("OTCMP", "API failed: $errorBodyString")
                    responseBody = errorBodyString
                }
                val loadState = CmpConfig.getVersion(context)
                // Any invalid response lowers a load state between 5 and 7 to 6, but only while
                // migration has not been done.
                if (loadState in 5..7 && !CmpConfig.isMigrationDone(context)) {
                    CmpConfig.setVersion(6, context)
                }
                // The consent cache and profile state are reset on any invalid response, including
                // a 200 whose body is not JSON.
                ConsentCachePreferences(context).reset()
                ProfileManager(context).resetProfileState()
            }
            // Timing code 10 marks banner calls, and it is logged for valid and invalid responses
            // alike.
            val rawResponse = response.raw()
            CmpConfig.logResponseTime(
                rawResponse.receivedResponseAtMillis,
                rawResponse.sentRequestAtMillis,
                10
            )
        } catch (e: IOException) {
            // Only network errors with hasFallback set schedule a background retry. It stores the
            // result through saveBannerData with a null sdk.
            OTLogger.error("OTCMP", "Banner data fetch api failed : $e")
            if (hasFallback) {
                retryInBackground("Banner API (bg-retry)", url) { body -> saveBannerData(body, null) }
            }
        } catch (e: Exception) {
            // Other exceptions are logged only. No retry follows, and the method returns the
            // current responseBody, which is "" at that point.
            OTLogger.error("OTCMP", "Banner data fetch api failed : ${e.message}")
        }
        return responseBody
    }

    /**
     * Re-fires [url] on the retry client with up to three attempts, then hands the body to
     * [onSuccess] inside RetryExecutor.saveIfCurrentGeneration so a late response cannot
     * overwrite newer state. [label] tells concurrent retries apart in the logs.
     */
    fun retryInBackground(label: String, url: String, onSuccess: (String) -> Unit) {
        val activePrefs = activePreferences(context)
        val consentStatusMap = activePrefs.getString("OT_CMP_CONSENT_STATUS_MAP", null)
        val liStatusMap = activePrefs.getString("OT_CMP_LI_STATUS_MAP", null)
        if (!consentStatusMap.isNullOrEmpty()) {
            JSONObject(consentStatusMap)
        }
        if (!liStatusMap.isNullOrEmpty()) {
            JSONObject(liStatusMap)
        }
        // The baseline save time is captured before the retry is queued. A consent saved later
        // makes the retried response stale.
        val lastConsentSaveTime = activePrefs.getLong("OT_CMP_LAST_CONSENT_SAVE_TIME", 0L)
        // The generation is captured now. saveIfCurrentGeneration later compares it with the
        // current generation before onSuccess runs.
        val generation = RetryExecutor.generation
        RetryExecutor.submitRetry execute@{
            // The retry client is built on the retry thread, and its interceptor still adds the
            // headers from this instance.
            val apiService = createApiFor(ApiClientHelper.newRetryClientBuilder(), label)
            val maxAttempts = 3
            var attempt = 1
            while (true) {
                // An interrupt is checked before each attempt, so a cancelled retry stops between
                // attempts rather than in the middle of a request.
                if (Thread.currentThread().isInterrupted) {
                    OTLogger.info("OTCMP", "$label cancelled before attempt $attempt.")
                    return@execute
                }
                // Any exception, or a null call, yields a null response. That counts as invalid
                // and moves on to the next attempt.
                val response = try {
                    apiService.getUrl(url)?.execute()
                } catch (e: Exception) {
                    OTLogger.error("OTCMP", "$label attempt $attempt failed : ${e.message}")
                    null
                }
                if (isValidJsonResponse(response)) {
                    val body = response?.body().toString()
                    // A consent saved while retrying makes this response stale
                    if (ConsentDataManager(context).getLastConsentSaveTime() > lastConsentSaveTime) {
                        OTLogger.info("OTCMP", "$label: consent saved during retry, dropping stale response.")
                        return@execute
                    }
                    // The result tells whether onSuccess actually ran. A newer generation makes it
                    // false, and the message below changes accordingly.
                    val saved = RetryExecutor.saveIfCurrentGeneration(generation, ThreadLocalBlockRunner(onSuccess, body))
                    OTLogger.info(
                        "OTCMP",
                        if (saved) {
                            "$label succeeded on background attempt $attempt."
                        } else {
                            "$label: response dropped as stale on attempt $attempt."
                        }
                    )
                    return@execute
                }
                // There are at most three attempts, with no delay between them in this loop. The
                // retry client's RetryInterceptor retries transport errors within each attempt.
                if (attempt == maxAttempts) {
                    OTLogger.info("OTCMP", "$label exhausted $maxAttempts background attempts.")
                    return@execute
                }
                attempt++
            }
        }
    }

    /**
     * The body is accepted only with code exactly 200 (other 2xx codes fail) and a non-empty body
     * whose first and last non-whitespace characters are '{' and '}'. The body is not parsed. For
     * example, " {} " passes, while "[1]" or an HTTP 204 fail.
     */
    fun isValidJsonResponse(response: Response<String>?): Boolean {
        if (response == null || response.code() != HttpURLConnection.HTTP_OK) {
            return false
        }
        // A null body returns false at once, before any trimming.
        val responseBody = response.body() ?: return false
        if (responseBody.isEmpty()) {
            return false
        }
        val trimmedString = responseBody.trimStart()
        if (trimmedString.isEmpty() || trimmedString[0] != '{') {
            return false
        }
        // The string already starts with '{', so after trimEnd it is non-empty and only its last
        // character needs checking.
        val trimmedEndString = trimmedString.trimEnd()
        return trimmedEndString.isNotEmpty() && trimmedEndString[trimmedEndString.length - 1] == '}'
    }

    /**
     * optString returns "" for a missing key, and takeIf maps that to "" as well. A parse failure
     * is logged and also gives "".
     */
    fun extractConsentDate(fetchedData: String): String {
        return try {
            JSONObject(fetchedData)
                .optJSONObject("storageKeys")
                ?.optString("OT_LastConsentedDate")
                ?.takeIf { it.isNotEmpty() } ?: ""
        } catch (e: Exception) {
            OTLogger.error("OTCMP", "Banner data timestamp fetch failed : ${e.message}")
            ""
        }
    }

    object ApiClientHelper {
        /**
         * For dev or qa, compared case-insensitively, every ".io" in the base URL becomes ".dev".
         * An empty environment keeps the base URL unchanged.
         */
        fun getBaseUrl(): String {
            var baseUrl = "https://mobile-data.onetrust.io/"
            val env: String = CmpConfig.environment
            if (!env.isEmpty() && (env.equals("dev", ignoreCase = true) || env.equals("qa", ignoreCase = true))) {
                baseUrl = baseUrl.replace(".io", ".dev", ignoreCase = true)
            }
            return baseUrl
        }

        @JvmStatic
        fun newDataClientBuilder(): OkHttpClient.Builder {
            // newBuilder shares the base client's pool and dispatcher. Adding interceptors to the
            // builder leaves the shared base client unchanged.
            return dataClient.value.newBuilder()
        }

        @JvmStatic
        fun newRetryClientBuilder(): OkHttpClient.Builder {
            return retryClient.value.newBuilder()
        }

        fun getDefaultClient(): OkHttpClient {
            return defaultClient.value
        }

        /**
         * A null call returns null without trying. Otherwise each attempt runs a fresh clone,
         * because a Retrofit Call can be executed only once. The original call itself is never
         * run, but its cancel state stops further retries.
         */
        fun executeWithRetry(call: Call<String>?, maxRetries: Int): Response<String>? {
            if (call == null) return null

            var attempt = 0
            while (true) {
                val clonedCall = call.clone()
                try {
                    return clonedCall.execute()
                } catch (ex: IOException) {
                    // A retry needs all three conditions: the original call not cancelled, the
                    // error not already a MaxRetriesException, and RetryPolicy calling it
                    // retryable. Any other IOException is rethrown unchanged.
                    if (!call.isCanceled && ex !is MaxRetriesException && RetryPolicy.isRetryable(ex)) {
                        if (attempt < maxRetries) {
                            attempt++
                            OTLogger.info(
                                "OTRetry", "Full call failed (${ex.javaClass.simpleName}), retry attempt $attempt of $maxRetries"
                            )
                            continue
                        }
                        // For example, with maxRetries 3 the attempt counter stops at 3 after four
                        // executions, so the exception carries 4. With maxRetries 0 it carries 1.
                        throw MaxRetriesException(attempt + 1, ex)
                    }
                    throw ex
                }
            }
        }

        /**
         * Logs the method and URL, then every header by name. Only the OT-Sync-Profile-Auth value
         * is replaced, matched case-insensitively, because buildHeaders may set it.
         */
        fun logRequest(breadCrumb: String?, request: Request) {
            OTLogger.debug("OTCMP_DEBUG", "$breadCrumb ${request.method} ${request.url}")
            for (name in request.headers.names()) {
                // The sync profile auth token is a credential and is never written to the log
                val value = if (name.equals("OT-Sync-Profile-Auth", ignoreCase = true)) "[REDACTED]" else request.header(name)
                OTLogger.debug(
                    "OTCMP_DEBUG",
                    "Header: $name = $value"
                )
            }
        }
    }

    companion object {
        private val ALLOWED_HEADERS = setOf(
            "OT-Sync-Profile-Auth",
            "OT-Identifier"
        )

        /**
         * Three base clients: the default one; the data client (OkHttpClientFactory: timeouts, on
         * the default client's connection pool and dispatcher); the retry client
         * (InterceptedOkHttpFactory: its own pool and dispatcher, every request through
         * RetryInterceptor). Builders made with newBuilder share their base client's pool and
         * dispatcher.
         */
        private val defaultClient: Lazy<OkHttpClient> = lazy {
            // Each base client is built on first use. Kotlin's default lazy is synchronized, so it
            // is built only once even when first used from several threads.
            OkHttpClient.Builder().build()
        }
        private val dataClient: Lazy<OkHttpClient> = lazy(OkHttpClientFactory)
        private val retryClient: Lazy<OkHttpClient> = lazy(InterceptedOkHttpFactory)
    }
}
