package com.lansano.otpublishers.headless.cmp.globaloptout

import android.content.Context
import android.content.SharedPreferences
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.api.NetworkRequestHandler
import com.lansano.otpublishers.headless.cmp.api.HttpStatusChecks
import com.lansano.otpublishers.headless.cmp.consent.ConsentStateHandler
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * The global opt-out (DSAR) requests. An instance sends the request made from the opt-out dialog's
 * email ([createAndEnqueueRequest]); its companion, [DsarHelper], keeps the flag that says whether
 * the opt-out UI should be offered (OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI), the requests not yet
 * answered (OT_CMP_DSAR_REQUESTS), the last answer (OT_CMP_DSAR_API_RESPONSE), all in the active
 * profile's CMP preferences, and the consent state at the start of a consent-UI session.
 */
internal class GlobalOptOutDSARManager(private val context: Context, private val sdk: OTPublishersHeadlessSDK?) {

    /**
     * Builds the DSAR request of [email] for the opted-out [itemIds] with [optOutData]'s texts, queues it
     * and posts it to the server on a background thread. A [closeAction] (the Confirm or Reject All of
     * a multi-item opt-out) is the consent interaction deferred until the request was sent: consent is
     * then saved with it.
     */
    fun createAndEnqueueRequest(
        email: String,
        itemIds: List<String>,
        optOutData: GlobalOptOutData,
        isMultiSelection: Boolean = false,
        closeAction: String? = null,
    ) {
        // The worker id, consent receipt and consent string are read once here and saved with the
        // request.
        val preferences = getSharedPreference(context)
        val request = DsarRequest(
            requestId = UUID.randomUUID().toString(),
            email = email,
            purposeIds = itemIds,
            confirmationMessage = optOutData.confirmationMessage,
            submissionError = optOutData.submissionError,
            instructionalMessage = optOutData.instructionalMessage,
            communicationMedium = optOutData.communicationMedium,
            submitButtonText = optOutData.submitButtonText,
            closeButtonText = optOutData.closeButtonText,
            cancelButtonText = optOutData.cancelButtonText,
            inputValidationError = optOutData.inputValidationError,
            consentWorkId = preferences.getString("OT_CMP_SDK_LAST_WORKER_ID", null),
            previousConsentId = preferences.getString("OT_CMP_CONSENT_RECEIPT", null),
            requiresConsent = isMultiSelection,
            dsarAttemptCount = 0,
            otConsentString = preferences.getString("OT_CMP_OT_CONSENT_STR", null),
            deferredConsentInteractionType = closeAction,
            deferredConsentTriggered = false,
        )
        // Stored before sending because send finds the request by id in the queue; a failed send
        // also leaves it stored for later.
        putRequest(context, request)
        send(context, sdk, request.requestId)
    }

    /**
     * This state is shared by all instances, and synchronized(this) locks the companion object.
     */
    companion object DsarHelper {

        private const val TAG = "GlobalOptOutDSARManager"
        private const val REQUESTS_KEY = "OT_CMP_DSAR_REQUESTS"
        private const val RESPONSE_KEY = "OT_CMP_DSAR_API_RESPONSE"

        /** Stored consent statuses ({groupId: status}) when the consent UI opened; null outside a session. */
        @Volatile
        private var sessionConsent: JSONObject? = null

        /** The requests not answered yet, and the purposes of the last answered one (loaded by [startSession]). */
        private val pendingRequests = LinkedHashMap<String, DsarRequest>()
        /**
         * Holds only the last answer's purposes and is replaced, not merged, on each success.
         */
        private val answeredPurposeIds = HashSet<String>()

        /** The preferences holding the global opt-out state: the active profile's CMP store. */
        @JvmStatic
        fun getSharedPreference(context: Context): SharedPreferences = MultiProfilePreferences.active(context)

        @JvmStatic
        fun setShouldShowGlobalOptOutUi(context: Context, shouldShow: Boolean) {
            getSharedPreference(context).edit().putBoolean("OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI", shouldShow).apply()
        }

        @JvmStatic
        fun shouldShowGlobalOptOutUi(context: Context): Boolean =
            getSharedPreference(context).getBoolean("OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI", false)

        /**
         * Starts a consent-UI session: notes the stored consent statuses (to tell which categories go from
         * on to off in it) and loads the unanswered requests and the last answer.
         */
        @JvmStatic
        fun startSession(context: Context?) {
            // With no context, nothing is loaded and the previous session snapshot stays.
            context ?: return
            // Rebuilt from the string, so this snapshot is its own JSONObject.
            sessionConsent = JSONObject(ConsentStateHandler(context).consentStatusMap.toString())
            val preferences = getSharedPreference(context)
            // The lock keeps send threads from seeing a half-loaded queue.
            synchronized(this) {
                // The stored list replaces what is in memory.
                pendingRequests.clear()
                val stored = preferences.getString(REQUESTS_KEY, null)
                if (!stored.isNullOrEmpty()) {
                    val array = JSONArray(stored)
                    for (i in 0 until array.length()) {
                        val request = DsarRequest.DsarRequestParser.fromJson(array.getJSONObject(i))
                        pendingRequests[request.requestId] = request
                    }
                }
                answeredPurposeIds.clear()
                // Rebuilt from the saved answer; an answer that is not JSON adds nothing.
                getSavedDsarResponse(context)?.let { answeredPurposeIds.addAll(purposeIdsOf(it)) }
            }
        }

        /** Ends the consent-UI session: the next one notes the consent state afresh. */
        @JvmStatic
        fun endSession() {
            // The field is volatile, so other threads see the cleared snapshot.
            sessionConsent = null
        }

        /** The server's answer to the last DSAR request sent successfully, null when none was. */
        @JvmStatic
        fun getSavedDsarResponse(context: Context): String? = getSharedPreference(context).getString(RESPONSE_KEY, null)

        /**
         * Whether one of [categoryIds] was consented when the session started (or, outside a session, is
         * consented now): the callers pass the categories being turned off.
         */
        @JvmStatic
        fun hasCategoryChangedFromOnToOff(categoryIds: List<String>, context: Context): Boolean {
            val statuses = sessionConsent ?: ConsentStateHandler(context).consentStatusMap
            // Only status 1 counts; a category missing from the map reads as -1.
            return categoryIds.any { statuses.optInt(it, -1) == 1 }
        }

        /** Whether the last answered request covered all of [purposeIds]. */
        @JvmStatic
        fun isDsarSuccessful(purposeIds: List<String>): Boolean =
            synchronized(this) { purposeIds.isNotEmpty() && answeredPurposeIds.containsAll(purposeIds) }

        /** Whether a request not answered yet covers one of [purposeIds]. */
        @JvmStatic
        fun isDsarPending(purposeIds: List<String>): Boolean =
            synchronized(this) { pendingRequests.values.any { request -> request.purposeIds.any { it in purposeIds } } }

        /**
         * Defers the consent interaction [interactionType] to the unanswered requests covering [purposeIds]
         * and sends them again: consent is saved with it once each was sent.
         */
        @JvmStatic
        fun saveDeferredConsent(context: Context, purposeIds: List<String>, interactionType: String) {
            // The matches are copied under the lock, and the sends happen outside it.
            val requests = synchronized(this) {
                pendingRequests.values.filter { request -> request.purposeIds.any { it in purposeIds } }
            }
            requests.forEach {
                // Clearing the triggered flag makes the next send save consent with the new
                // interaction.
                putRequest(context, it.copy(deferredConsentInteractionType = interactionType, deferredConsentTriggered = false))
                // A null sdk makes send create a new SDK instance.
                send(context, null, it.requestId)
            }
        }

        /** The purposes an answer names; none when it is not a JSON object. */
        private fun purposeIdsOf(answer: String): List<String> {
            // Returns an empty list when the answer is not JSON or has no "purposeIds" array.
            val ids = try {
                JSONObject(answer).optJSONArray("purposeIds")
            } catch (e: JSONException) {
                null
            } ?: return emptyList()
            return (0 until ids.length()).map { ids.optString(it) }
        }

        /** Keeps [request] among the unanswered requests, in memory and stored. */
        private fun putRequest(context: Context, request: DsarRequest) {
            // The store happens under the same lock so that the stored array matches memory.
            synchronized(this) {
                pendingRequests[request.requestId] = request
                storeRequests(context)
            }
        }

        /**
         * Callers must hold the lock, since this iterates pendingRequests.
         */
        private fun storeRequests(context: Context) {
            val array = JSONArray()
            pendingRequests.values.forEach { array.put(it.toJsonObject()) }
            getSharedPreference(context).edit().putString(REQUESTS_KEY, array.toString()).apply()
        }

        /**
         * Posts the queued request [requestId] on a background thread. An answer with a success code is
         * saved and the request leaves the queue; otherwise it stays queued with its attempt counted. Then
         * the consent interaction deferred to it, if any, is saved through [sdk] (or a new SDK instance).
         */
        private fun send(context: Context, sdk: OTPublishersHeadlessSDK?, requestId: String) {
            Thread {
                // A request already answered and removed ends the thread with no consent saved.
                val request = synchronized(this) { pendingRequests[requestId] } ?: return@Thread
                val endPoint = OTCustomConfigurator.applyBaseUrl(NetworkRequestHandler.ApiClientHelper.getBaseUrl() + "cfw/cmp/v1/dsar")
                val answer = try {
                    NetworkRequestHandler(context).postDsarRequest(endPoint, request.toJsonObject().toString())
                } catch (e: Exception) {
                    OTLogger.error(TAG, "DSAR request failed: ${e.message}")
                    // A thrown request is handled like a failed answer.
                    null
                }
                val body = answer?.body()
                val deferred = synchronized(this) {
                    // Re-read because saveDeferredConsent may have replaced the request meanwhile;
                    // the earlier copy is used if it is gone.
                    val current = pendingRequests[requestId] ?: request
                    // Success needs a 2xx code and a non-empty body; an empty 2xx answer counts as
                    // a failed attempt.
                    if (answer != null && HttpStatusChecks.isSuccess(answer.code()) && !body.isNullOrEmpty()) {
                        getSharedPreference(context).edit().putString(RESPONSE_KEY, body).apply()
                        answeredPurposeIds.clear()
                        answeredPurposeIds.addAll(purposeIdsOf(body))
                        pendingRequests.remove(requestId)
                        OTLogger.info(TAG, "DSAR request ${current.requestId} sent")
                    } else {
                        // For example, a first failure takes the attempt count from 0 to 1.
                        pendingRequests[requestId] = current.copy(dsarAttemptCount = current.dsarAttemptCount + 1)
                        OTLogger.error(TAG, "DSAR request ${current.requestId} not sent (HTTP ${answer?.code()}): ${current.submissionError}")
                    }
                    // A request still queued is marked so that its deferred interaction is not
                    // saved again on the next send.
                    pendingRequests[requestId]?.let { pendingRequests[requestId] = it.copy(deferredConsentTriggered = true) }
                    storeRequests(context)
                    // The flag is read from the copy taken before marking, so the interaction is
                    // returned once, whether or not the request was answered.
                    current.deferredConsentInteractionType?.takeIf { !current.deferredConsentTriggered }
                }
                // Consent is saved outside the lock, on this background thread.
                deferred?.let { (sdk ?: OTPublishersHeadlessSDK(context)).saveConsent(it) }
            }.start()
        }
    }
}
