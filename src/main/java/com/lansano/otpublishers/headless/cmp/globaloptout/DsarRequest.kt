/*
 * Holds one DSAR submission and converts it to and from org.json objects. toJsonObject writes
 * every field but leaves out the four nullable strings when they are null, and
 * DsarRequestParser.fromJson reads the same keys back, using defaults for absent ones. Because
 * fromJson turns an absent or empty optional string into null, null survives a round trip, while
 * an empty optional string such as consentWorkId = "" comes back as null.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import org.json.JSONArray
import org.json.JSONObject

/**
 * Data class representing a Data Subject Access Request (DSAR) submission for CMP integrations.
 */
data class DsarRequest(
    val requestId: String,
    val email: String,
    val purposeIds: List<String>,
    val confirmationMessage: String,
    val submissionError: String,
    val instructionalMessage: String,
    val communicationMedium: String,
    val submitButtonText: String,
    val closeButtonText: String,
    val cancelButtonText: String,
    val inputValidationError: String,
    val consentWorkId: String?,
    val previousConsentId: String?,
    val requiresConsent: Boolean,
    val dsarAttemptCount: Int,
    val otConsentString: String?,
    val deferredConsentInteractionType: String?,
    val deferredConsentTriggered: Boolean,
) {
    /**
     * Builds a new JSONObject on each call. purposeIds is wrapped in a JSONArray in list order.
     * The nullable strings are put only when non-null, so a reader finds a missing key rather than
     * a JSON null value.
     */
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("requestId", requestId)
        put("email", email)
        put("purposeIds", JSONArray(purposeIds))
        put("confirmationMessage", confirmationMessage)
        put("submissionError", submissionError)
        put("instructionalMessage", instructionalMessage)
        put("communicationMedium", communicationMedium)
        put("submitButtonText", submitButtonText)
        put("closeButtonText", closeButtonText)
        put("cancelButtonText", cancelButtonText)
        put("inputValidationError", inputValidationError)
        consentWorkId?.let { put("consentWorkId", it) }
        previousConsentId?.let { put("previousConsentId", it) }
        put("requiresConsent", requiresConsent)
        put("dsarAttemptCount", dsarAttemptCount)
        otConsentString?.let { put("otConsentString", it) }
        deferredConsentInteractionType?.let { put("deferredConsentInteractionType", it) }
        put("deferredConsentTriggered", deferredConsentTriggered)
    }

    /**
     * Lists every field by hand, email and the consent string included, instead of using the
     * generated data-class text. A field added to the constructor must also be added here to show
     * up.
     */
    override fun toString(): String =
        "DSARRequest(requestId=$requestId, email=$email, purposeIds=$purposeIds, " +
            "confirmationMessage=$confirmationMessage, submissionError=$submissionError, " +
            "instructionalMessage=$instructionalMessage, communicationMedium=$communicationMedium, " +
            "submitButtonText=$submitButtonText, closeButtonText=$closeButtonText, " +
            "cancelButtonText=$cancelButtonText, inputValidationError=$inputValidationError, " +
            "consentWorkId=$consentWorkId, previousConsentId=$previousConsentId, " +
            "requiresConsent=$requiresConsent, dsarAttemptCount=$dsarAttemptCount, " +
            "otConsentString=$otConsentString, deferredConsentInteractionType=$deferredConsentInteractionType, " +
            "deferredConsentTriggered=$deferredConsentTriggered)"

    /**
     * Builds a DsarRequest without throwing on absent keys. Required strings default to "", both
     * booleans to false, dsarAttemptCount to 0, and purposeIds to an empty list when the array is
     * missing. Each array element goes through optString, so a non-string element is kept as its
     * string form. For example, {"requestId":"r1"} yields requestId "r1", every other string
     * empty, the optional strings null and the count 0.
     */
    object DsarRequestParser {
        // Empty optional strings are stored as null
        @JvmStatic
        fun fromJson(json: JSONObject): DsarRequest = DsarRequest(
            requestId = json.optString("requestId", ""),
            email = json.optString("email", ""),
            purposeIds = json.optJSONArray("purposeIds")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it, "") }
            } ?: emptyList(),
            confirmationMessage = json.optString("confirmationMessage", ""),
            submissionError = json.optString("submissionError", ""),
            instructionalMessage = json.optString("instructionalMessage", ""),
            communicationMedium = json.optString("communicationMedium", ""),
            submitButtonText = json.optString("submitButtonText", ""),
            closeButtonText = json.optString("closeButtonText", ""),
            cancelButtonText = json.optString("cancelButtonText", ""),
            inputValidationError = json.optString("inputValidationError", ""),
            consentWorkId = json.optString("consentWorkId").takeIf { it.isNotEmpty() },
            previousConsentId = json.optString("previousConsentId").takeIf { it.isNotEmpty() },
            requiresConsent = json.optBoolean("requiresConsent", false),
            dsarAttemptCount = json.optInt("dsarAttemptCount", 0),
            otConsentString = json.optString("otConsentString").takeIf { it.isNotEmpty() },
            deferredConsentInteractionType = json.optString("deferredConsentInteractionType").takeIf { it.isNotEmpty() },
            deferredConsentTriggered = json.optBoolean("deferredConsentTriggered", false),
        )
    }
}
