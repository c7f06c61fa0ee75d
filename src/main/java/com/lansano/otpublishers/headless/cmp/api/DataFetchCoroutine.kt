/*
 * Runs one CMP data fetch for the given type, times it, and chooses between reporting fresh data,
 * cached data or an error. The caller passes succeeded in, and this code may set it to false.
 * While it stays true, the fetch-required preference is cleared before onSuccess is called. Every
 * callback call is made on the main dispatcher.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// Fetches CMP data and reports it through the callback, falling back to cached data when the fetch is not usable.
internal suspend fun runDataFetch(
    manager: CmpConsentRetry,
    fetchType: String,
    sdk: OTPublishersHeadlessSDK,
    succeeded: Ref.BooleanRef,
    callback: OTCallback?,
) {
    val start = System.currentTimeMillis()
    val data = with(CmpConsentRetry) { manager.processOnIoDispatcher(fetchType, sdk) }
    CmpConfig.logResponseTime(System.currentTimeMillis(), start, 13)
    OTLogger.debug("OTCMP", "OT CMP network call end time = ${System.currentTimeMillis()}")
    OTLogger.debug("OTCMP", "Network call completed with response: $data")

    // An error-shaped payload overrides a caller's true flag, sending the flow into the
    // cached-data branch below.
    if (CmpConsentRetry.isErrorPayload(data.toString())) {
        succeeded.element = false
    }

    val otResponse = OTResponse(
        "OTSuccess",
        1,
        "OT data fetch successful.",
        data.toString(),
    )

    // Only a successful fetch clears OT_CMP_PC_DATA_FETCH_REQUIRED, so after a failed fetch the
    // flag keeps its stored value.
    if (succeeded.element) {
        ConsentDataManager(manager.callerContext)
            .preferences!!
            .edit()
            .putBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", false)
            .apply()
        withContext(Dispatchers.Main) { callback?.onSuccess(otResponse) }
    } else {
        val consentDataManager = ConsentDataManager(manager.callerContext)
        // For a "PC" type in any case, stored PC JSON is used unless it is null or empty, which
        // maps to an empty string; any other type reads vendor data.
        val cachedData = if (fetchType.equals("PC", ignoreCase = true)) {
            val pcData = consentDataManager.getPcData()
            if (!JsonUtils.isNullOrEmpty(pcData)) pcData.toString() else ""
        } else {
            // An empty string when no vendor data is stored.
            consentDataManager.getVendorData()!!
        }

        withContext(Dispatchers.Main) {
            // An empty cache string means nothing usable was stored, so the raw fetch payload
            // becomes the failure message with code 17; otherwise code 19 marks success from
            // cache.
            if (cachedData.isNotEmpty()) {
                OTLogger.warn("OTCMP", "$fetchType fetch failed but cached data available. Returning success with cached data.")
                callback?.onSuccess(
                    OTResponse(
                        "OTSuccess",
                        19,
                        "$fetchType fetch failed. Using cached data from previous fetch.",
                        cachedData,
                    )
                )
            } else {
                callback?.onFailure(
                    OTResponse(
                        "OTError",
                        17,
                        data.toString(),
                        "",
                    )
                )
            }
        }
    }
}
