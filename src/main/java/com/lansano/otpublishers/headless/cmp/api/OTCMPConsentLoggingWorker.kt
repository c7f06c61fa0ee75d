/*
 * WorkManager worker that posts one stored consent payload to a logging endpoint and maps the
 * outcome to success, failure or retry. Input data supplies the URL parts, the preference key of
 * the payload, consent flags, the template type and a timestamp. The payload itself is read from
 * the ".OT_CMP_DEFAULT_USER" preferences. On success the payload is removed and any response body
 * is saved. Every success or failure clears the last-worker record if it belongs to this run,
 * while retries leave it in place so the rerun still matches.
 */
package com.lansano.otpublishers.headless.cmp.api

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.constants.ConsentConstants
import java.io.IOException

class OTCMPConsentLoggingWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    init {
        OTLogger.log("CPWorker", Log.INFO, "Consent logging")
    }

    override fun doWork(): Result {
        return try {
            OTLogger.debug("CPWorker", "do work")
            // This id is compared with the stored last worker id to decide whether this run owns
            // that record.
            val workerId = id.toString()
            val baseUrl = inputData.getString("ot_cmp_consent_log_base_url")
            val endPoint = inputData.getString("ot_cmp_consent_log_end_point")
            val payloadId = inputData.getString("ot_cmp_payload_id")

            val pref = PreferencesFactory(
                context,
                ".OT_CMP_DEFAULT_USER"
            )

            // A missing key yields the empty default, which the check below treats as no payload.
            val consentPayload =
                pref.preferences.getString(payloadId, "")
            val lastWorkerId = pref.preferences
                .getString("OT_CMP_SDK_LAST_WORKER_ID", "")
            OTLogger.log(
                "CPWorker",
                "data present in pref with payloadKeyId :$payloadId data: $consentPayload"
            )

            // Missing URL parts end the work as a failure rather than a retry, because rerunning
            // with the same input data cannot supply them.
            if (StringUtils.isNullOrEmpty(baseUrl) || StringUtils.isNullOrEmpty(endPoint)) {
                clearLastWorkerIdIfMatch(workerId, lastWorkerId, pref)
                return Result.failure()
            }
            // Absent from the input data, the flag defaults to false.
            val explicitConsent = inputData.getBoolean("ot_cmp_explicit_consent", false)

            // These checks also let endPoint and consentPayload pass as non-null Strings, and an
            // empty stored payload counts as missing.
            if (endPoint == null || consentPayload == null || consentPayload == "") {
                OTLogger.error(
                    "CPWorker",
                    "Required data is null: loggingEndPoint=$endPoint, consentPayload=$consentPayload"
                )
                clearLastWorkerIdIfMatch(workerId, lastWorkerId, pref)
                return Result.failure()
            }

            val networkRequestHandler = NetworkRequestHandler(context)
            val consentLoggingResponse = networkRequestHandler.postConsentLog(
                endPoint,
                consentPayload, explicitConsent
            )

            OTLogger.debug("CPWorker", "consentLoggingStatus = $consentLoggingResponse")

            // A null result gives no status code to judge, so the whole work is scheduled again.
            if (consentLoggingResponse == null) {
                OTLogger.debug("CPWorker", " empty response")
                return Result.retry()
            }

            // Only the status code decides between the success branch and the failure branches
            // below.
            val code = consentLoggingResponse.code()
            val isSuccessful = HttpStatusChecks.isSuccess(code)

            if (isSuccessful) {
                ConsentConstants.logNullCheck(payloadId, "keyName of payload data is null")

                // The logged payload is deleted so that no later run sends it again.
                payloadId?.let {
                    PayloadPreferenceCleaner.removePayloadData(it, pref)
                }

                // Save Consent Response Data
                if (!StringUtils.isNullOrEmpty(consentLoggingResponse.body())) {
                    OTLogger.log("OTCMP", "Save Consent Api success : ${consentLoggingResponse.body()}")
                    val templateType = inputData.getString("ot_cmp_template_type")
                    // Kotlin's equals on a nullable String returns false for null, so a missing
                    // template type takes the else branch.
                    if (templateType.equals("UCP")) {
                        consentLoggingResponse.body()?.let {
                            ConsentDataManager(context).saveConsentApiResponse(it)
                        }
                    } else {
                        val syncedTime = pref.preferences
                            .getLong("OT_CMP_SDK_LAST_SYNCED_TIME", 0L)
                        val workerTime =
                            inputData.getLong("ot_cmp_timestamp", 0L)
                        // Example: with a last sync at 1000 and a worker timestamp of 1200, the
                        // body is saved; if a sync at 1500 was recorded, this older response is
                        // skipped. When both values are missing, 0 <= 0 holds and the body is
                        // saved.
                        val isConsentDataSaved = syncedTime <= workerTime
                        if (isConsentDataSaved) {
                            ConsentConstants.logNullCheck(
                                consentLoggingResponse.body(),
                                "  consentLoggingResponse.body()"
                            )
                            consentLoggingResponse.body()?.let {
                                ConsentDataManager(context).saveConsentData(it, true)
                            }
                        }
                        OTLogger.debug(
                            "OTCMP",
                            "isConsentDataSaved = $isConsentDataSaved syncedTime = $syncedTime workerTime = $workerTime"
                        )
                    }
                } else {
                    // An empty body still counts as a successful log, so the payload stays removed
                    // and the work succeeds.
                    OTLogger.error("OTCMP", "Save Consent Api failed : ${consentLoggingResponse.errorBody()}")
                }
                clearLastWorkerIdIfMatch(workerId, lastWorkerId, pref)
                return Result.success()
            } else {
                // Consent Log got failed , do action accordingly 
                val isProxy = inputData.getBoolean("ot_cmp_consent_isProxy", false)
                // Proxy requests fail at once without removing the payload, so it stays in
                // preferences.
                return if (isProxy) {
                    OTLogger.debug("CPWorker", "Proxy consent log? = ${consentLoggingResponse.body()}")
                    clearLastWorkerIdIfMatch(workerId, lastWorkerId, pref)
                    Result.failure()
                } else if (HttpStatusChecks.isRetryable(code)) {
                    OTLogger.debug("CPWorker", " consent log? = ${consentLoggingResponse.body()}")
                    Result.retry()
                } else if (HttpStatusChecks.isPermanentError(code)) {
                    OTLogger.debug("CPWorker", " consent log? = ${consentLoggingResponse.body()}")
                    ConsentConstants.logNullCheck(payloadId, "keyName null on removePayloadData")
                    payloadId?.let {
                        PayloadPreferenceCleaner.removePayloadData(it, pref)
                    }
                    clearLastWorkerIdIfMatch(workerId, lastWorkerId, pref)
                    Result.failure()
                } else {
                    OTLogger.debug(
                        "CPWorker",
                        " consent log call returned unknown error ${consentLoggingResponse.body()}"
                    )
                    Result.retry()
                }
            }
        } catch (e: IOException) {
            Result.retry()
        } catch (ex: Exception) {
            // The try block's locals are out of scope here, so the worker id and preferences are
            // read again. The payload is kept.
            val workerId = id.toString()
            val pref = PreferencesFactory(
                context,
                ".OT_CMP_DEFAULT_USER"
            )
            val lastWorkerId = pref.preferences
                .getString("OT_CMP_SDK_LAST_WORKER_ID", "")
            clearLastWorkerIdIfMatch(workerId, lastWorkerId, pref)
            Result.failure()
        }
    }

    /**
     * After apply() the in-memory preferences update at once, so the log line below should report
     * the key as gone even though the disk write is asynchronous.
     */
    object PayloadPreferenceCleaner {

        fun removePayloadData(
            payloadKeyId: String,
            preferences: PreferencesFactory
        ) {
            removePayloadKey(payloadKeyId, preferences);
        }

        private fun removePayloadKey(
            payloadKeyId: String,
            preferences: PreferencesFactory
        ) {
            preferences.preferences.edit().remove(payloadKeyId).apply()
            OTLogger.log(
                "CPWorker",
                "payloadKeyId: $payloadKeyId,data present in pref:" +
                        preferences.preferences.contains(payloadKeyId)
            )
        }
    }

    companion object {
         
        /**
         * The match ignores case, so "abc" matches "ABC", and two nulls also match. When they
         * match, the stored worker id and worker payload are both removed, each in its own edit.
         */
        fun clearLastWorkerIdIfMatch(
            workerId: String?,
            lastWorkerId: String?,
            preferences: PreferencesFactory
        ) {
            if (workerId.equals(lastWorkerId, true)) {
                preferences.preferences.edit().remove("OT_CMP_SDK_LAST_WORKER_ID").apply()
                preferences.preferences.edit().remove("OT_CMP_SDK_LAST_WORKER_PAYLOAD")
                    .apply()
            }
        }
    }

}
