/*
 * Resumes consent logging left pending by a background WorkManager worker, and helps load CMP
 * data. retryPendingWork reads the last worker id from the CMP default-user preferences. With a
 * lifecycle owner, it observes the worker's LiveData through ConsentWorkObserver. Without one, it
 * polls the worker state on a single-thread executor, sleeping 300 ms between checks while the
 * worker is running; if the worker has not finished, it resends the stored payload itself before
 * calling onReady. handleLastWorkerPayload and sendConsentLog share preference keys, and the
 * payload, worker id and worker payload entries are removed only after a successful post. The
 * companion also runs the fetch coroutines and checks cached PC or vendor data for the active
 * profile.
 */
package com.lansano.otpublishers.headless.cmp.api

import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceReader
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * callerContext is the context hasCachedData reads preferences from; retryPendingWork instead uses
 * the context passed to it.
 */
class CmpConsentRetry(internal val callerContext: Context) {

    /**
     * Returns at once; onReady runs synchronously only when no worker id is stored, otherwise
     * later from the observer or from the polling executor.
     */
    fun retryPendingWork(
        context: Context,
        owner: LifecycleOwner?,
        onReady: () -> Unit
    ) {
        val preferences = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER")
        val workerId = preferences.getPreferences()
            .getString("OT_CMP_SDK_LAST_WORKER_ID", null)
        workerId?.let { id ->
            val uuid = UUID.fromString(id)
            if (owner != null) {
                val workManager = WorkManager.getInstance(context)
                val liveData = workManager.getWorkInfoByIdLiveData(uuid)
                // LiveData.observe ties the observer to the owner, so observation ends by itself
                // when the owner is destroyed.
                liveData.observe(
                    owner,
                    ConsentWorkObserver(
                        liveData,
                        onReady,
                        this,
                        context,
                        id,
                        preferences
                    )
                )
            } else {
                // Each call creates its own executor; retryWhenWorkFinished shuts it down after
                // onReady, and onReady then runs on this executor's thread rather than the
                // caller's.
                val service = Executors.newSingleThreadExecutor()
                // 200 is the retry budget: up to 200 rechecks of a running worker, each after a
                // 300 ms sleep, so roughly 60 seconds of waiting plus query time before the
                // payload is forced.
                scheduleWorkCheck(
                    WorkManager.getInstance(context),
                    uuid,
                    service,
                    this,
                    context,
                    id,
                    preferences,
                    onReady,
                    200
                )
            }
        } ?: run {
            onReady()
        }
    }

    internal companion object {

        // Waits while the last worker is running; if it did not finish, the consent log is forced once
        private fun retryWhenWorkFinished(
            future: ListenableFuture<WorkInfo?>,
            retriesLeft: Int,
            consentRetry: CmpConsentRetry,
            context: Context,
            workerId: String,
            preferences: PreferencesFactory,
            onReady: () -> Unit,
            service: ExecutorService,
            workManager: WorkManager,
            uuid: UUID
        ) {
            try {
                val workInfo = future.get()
                // isFinished covers SUCCEEDED, FAILED and CANCELLED; a null WorkInfo, as for an
                // unknown id, counts as not done.
                val isDone = workInfo != null && workInfo.state.isFinished
                if (!isDone) {
                    // Only a RUNNING worker with budget left is waited on. ENQUEUED, BLOCKED,
                    // null, or RUNNING with retriesLeft at 0 go straight to forcing the log.
                    if (workInfo?.state == WorkInfo.State.RUNNING && retriesLeft > 0) {
                        // The sleep blocks the executor's only thread, so checks never overlap.
                        Thread.sleep(300)
                        scheduleWorkCheck(
                            workManager,
                            uuid,
                            service,
                            consentRetry,
                            context,
                            workerId,
                            preferences,
                            onReady,
                            retriesLeft - 1
                        )
                        // Returning skips onReady and shutdown here; the scheduled recheck now
                        // owns both.
                        return
                    }
                    // This can throw JSONException on a malformed or incomplete stored payload;
                    // the outer catch still calls onReady and shuts the executor down.
                    handleLastWorkerPayload(context, workerId, preferences)
                }
                try {
                    onReady()
                } finally {
                    service.shutdown()
                }
            } catch (e: Exception) {
                // Any failure, from future.get or from forcing the log, still reaches onReady, so
                // the caller is not left waiting.
                try {
                    onReady()
                } finally {
                    service.shutdown()
                }
            }
        }

        // Reads the worker state on the given executor
        private fun scheduleWorkCheck(
            workManager: WorkManager,
            uuid: UUID,
            service: ExecutorService,
            consentRetry: CmpConsentRetry,
            context: Context,
            workerId: String,
            preferences: PreferencesFactory,
            onReady: () -> Unit,
            retriesLeft: Int
        ) {
            // The listener runs on service once the future completes, carrying the remaining retry
            // count into the next check.
            val future = workManager.getWorkInfoById(uuid)
            future.addListener({
                retryWhenWorkFinished(
                    future,
                    retriesLeft,
                    consentRetry,
                    context,
                    workerId,
                    preferences,
                    onReady,
                    service,
                    workManager,
                    uuid
                )
            }, service)
        }

        /**
         * Returns true for null, empty, unparseable or {} input, and for an "errors" array whose
         * first entry is a non-empty object. For example, {"errors":[{"code":1}]} gives true, and
         * {"errors":[]} gives false because optJSONObject(0) is null. {"data":1} has no "errors"
         * array, so the !! throws, the inner catch logs and returns false.
         */
        internal fun isErrorPayload(payload: String?): Boolean {
            if (payload.isNullOrEmpty()) {
                return true
            }
            try {
                // Parse the payload as a JSONObject
                val jsonObject = JSONObject(payload)

                // Extract the errors array from the payload
                val errorsArray = jsonObject.optJSONArray("errors")

                // If the whole payload is empty
                if (jsonObject.length() == 0) {
                    return true
                }

                // If the first entry of the errors array has content
                val firstErrorLength = try {
                    errorsArray!!.optJSONObject(0)?.length() ?: 0
                } catch (e: Exception) {
                    OTLogger.error("CoroutineUtil", "Error parsing json data: ${e.message}")
                    return false
                }
                return firstErrorLength > 0
            } catch (e: Exception) {
                // If any exception occurs during parsing, consider it as a valid error payload
                OTLogger.error("CoroutineUtil", "Error parsing json data: ${e.message}")
                return true
            }
        }

        /**
         * Reads the body to post from the default-user preferences under payloadKey. If nothing is
         * stored, it returns false without any network request.
         */
        private fun sendConsentLog(
            context: Context,
            endpoint: String,
            payloadKey: String
        ): Boolean {
            val preferenceManager = PreferencesFactory(
                context,
                ".OT_CMP_DEFAULT_USER"
            )
            val payloadStr = preferenceManager.getPreferences().getString(payloadKey, null)
                ?: return false
            // Failures in the request, in the status check or in saving the response body are all
            // caught and reported as false.
            return try {
                val networkRequestHandler = NetworkRequestHandler(context)
                val response = networkRequestHandler.postConsentLog(endpoint, payloadStr)
                if (response != null && HttpStatusChecks.isSuccess(response.code())) {
                    // The stored payload is removed only on success; after a failure the worker,
                    // which keeps running, still needs it.
                    preferenceManager.getPreferences().edit().remove(payloadKey).apply()
                    val bodyStr = response.body()
                    if (!bodyStr.isNullOrEmpty()) {
                        // The response body is only saved when it is non-empty; an empty body is
                        // logged, but the call still counts as a success.
                        ConsentDataManager(context).saveConsentData(bodyStr, true)
                    } else {
                        OTLogger.error("ConsentRetry", "Empty response body received")
                    }
                    OTLogger.debug("ConsentRetry", "Consent logging succeeded")
                    true
                } else {
                    OTLogger.error("ConsentRetry", "Consent logging failed: HTTP ${response?.code()}")
                    // The method returns false, so the caller keeps the worker, its saved records
                    // and the payload it sends.
                    false
                }
            } catch (e: Exception) {
                OTLogger.error("ConsentRetry", "Exception during consent logging: ${e.message}")
                false
            }
        }

        // Resends the last worker's payload and cancels the worker when that succeeds
        internal fun handleLastWorkerPayload(
            context: Context,
            workerId: String,
            preferences: PreferencesFactory
        ) {
            OTLogger.log("CPWorker", Log.DEBUG, "Force consent logging")
            // With no stored worker payload, the method returns silently and the worker is left
            // untouched.
            val payloadStr = preferences.getPreferences()
                .getString("OT_CMP_SDK_LAST_WORKER_PAYLOAD", null)
                ?: return
            // Parsing errors are not caught here; retryWhenWorkFinished catches them.
            val payload = JSONObject(payloadStr)
            val workerIdFromPayload = payload.optString("OT_CMP_SDK_LAST_WORKER_ID")

            // Check if the workerId matches the one in the payload
            if (!workerId.equals(workerIdFromPayload, ignoreCase = true)) {
                return
            }

            // getString throws JSONException when a key is absent, so the check below only catches
            // keys present with empty values.
            val endpoint = payload.getString("ot_cmp_consent_log_end_point")
            val payloadKey = payload.getString("ot_cmp_payload_id")

            if (endpoint.isNullOrEmpty() || payloadKey.isNullOrEmpty()) {
                OTLogger.log(
                    "ConsentRetry",
                    Log.ERROR,
                    "Missing required data in workerInfo"
                )
                return
            }

            val success = sendConsentLog(context, endpoint, payloadKey)

            if (success) {
                // Cancel the WorkManager task and remove the payload
                WorkManager.getInstance(context).cancelWorkById(UUID.fromString(workerId))
                val prefsEditor = preferences.getPreferences().edit()
                // sendConsentLog has already removed this key from the default-user store;
                // removing an absent key has no effect.
                prefsEditor.remove(payloadKey)
                prefsEditor.remove("OT_CMP_SDK_LAST_WORKER_ID")
                prefsEditor.remove("OT_CMP_SDK_LAST_WORKER_PAYLOAD").apply()
                OTLogger.log(
                    "ConsentRetry",
                    Log.INFO,
                    "Retry succeeded, original WorkManager job cancelled"
                )
            } else {
                OTLogger.log(
                    "ConsentRetry",
                    Log.INFO,
                    "Retry failed, WorkManager will continue retry attempts"
                )
            }
        }

        /**
         * Null entries are dropped before fetching. coroutineScope suspends until the block and
         * any children it launches complete, and a failure cancels the whole scope.
         */
        internal suspend fun fetchInParallel(
            consentRetry: CmpConsentRetry,
            dataTypes: List<String?>,
            environment: String,
            otSdk: OTPublishersHeadlessSDK
        ) = coroutineScope { ParallelJsonFetcher(consentRetry, environment, otSdk, dataTypes.filterNotNull()).fetchAll() }

        /**
         * Suspends until BannerLoader.loadBanner completes, under the same coroutineScope rules as
         * fetchInParallel.
         */
        internal suspend fun fetchBanner(
            consentRetry: CmpConsentRetry,
            environment: String,
            otSdk: OTPublishersHeadlessSDK
        ) = coroutineScope { BannerLoader(consentRetry, otSdk, environment).loadBanner() }

        /**
         * As an extension declared inside the companion, it can only be called where the companion
         * is in scope; the fetch runs on Dispatchers.IO.
         */
        internal suspend fun CmpConsentRetry.processOnIoDispatcher(
            dataType: String,
            otSdk: OTPublishersHeadlessSDK
        ) = withContext(Dispatchers.IO) { DataFetchTask(this@processOnIoDispatcher, dataType, otSdk).fetch() }

        // Checks whether PC data or vendor data is stored for the active profile
        internal fun hasCachedData(consentRetry: CmpConsentRetry, dataType: String): Boolean {
            return with(consentRetry) {
                // Starts from the raw CMP default-user file; the profile branches below may
                // replace it with a wrapper around it.
                var prefs =
                    callerContext.getSharedPreferences(
                        "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                        Context.MODE_PRIVATE
                    )
                val isCmpEnabled = CmpConfig.isCmpEnabled
                // CmpConfig chooses which store holds the multi-profile flag; the flag defaults to
                // false when unset.
                val commonPreferencesFactory = PreferencesFactory(
                    callerContext,
                    if (isCmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER",
                    Context.MODE_PRIVATE
                )

                val isMultiProfileEnabled = PreferenceHelper.getBoolean(
                    false,
                    commonPreferencesFactory.getPreferences(),
                    "OT_ENABLE_MULTI_PROFILE"
                )

                // CMP plus multi-profile uses MultiProfilePreferences, and multi-profile alone
                // uses ProfilePreferences; otherwise the raw file is read. In both wrapper cases
                // the active profile id defaults to "".
                if (isCmpEnabled && isMultiProfileEnabled) {
                    val activeProfileID =
                        prefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileID")
                    prefs = MultiProfilePreferences(
                        callerContext,
                        prefs,
                        activeProfileID
                    )
                } else if (isMultiProfileEnabled) {
                    val activeProfileID =
                        prefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    prefs = ProfilePreferences(
                        callerContext,
                        prefs,
                        activeProfileID
                    )
                }

                // Read through PreferenceReader, while the LI map below is read from prefs
                // directly.
                val consentTypeMapString =
                    PreferenceReader.getPreferenceString(
                        prefs,
                        "OT_CMP_CONSENT_STATUS_MAP",
                        null,
                        prefs
                    )
                val liStatusMapString =
                    prefs.getString("OT_CMP_LI_STATUS_MAP", null)

                // Parse the stored maps; invalid JSON throws here
                if (!consentTypeMapString.isNullOrEmpty()) {
                    JSONObject(consentTypeMapString)
                }

                if (!liStatusMapString.isNullOrEmpty()) {
                    JSONObject(liStatusMapString)
                }

                // The data type "PC", matched without regard to case, checks stored PC data. Any
                // other type checks vendor data. An empty string or empty JSON counts as no data.
                return if (dataType.equals("PC", ignoreCase = true)) {
                    val pcDataString =
                        prefs.getString("OT_CMP_PC_DATA", "")
                    // Stored PC data that is not valid JSON throws JSONException out of
                    // hasCachedData.
                    val pcDataJson = if (!pcDataString.isNullOrEmpty()) {
                        JSONObject(pcDataString)
                    } else {
                        JSONObject()
                    }
                    if (!JsonUtils.isNullOrEmpty(pcDataJson)) {
                        true
                    } else false
                } else {
                    // Vendor data is not parsed; any non-empty string counts, so a stored "{}"
                    // returns true here but false for PC.
                    if ((prefs.getString(
                            "OT_CMP_VENDOR_DATA",
                            ""
                        )
                            ?: "").isNotEmpty()
                    ) true else false
                }
            }
        }

    }

}
