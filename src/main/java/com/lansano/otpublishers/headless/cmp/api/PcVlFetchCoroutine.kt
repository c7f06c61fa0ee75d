/*
 * Fetches the PC and VL payloads in parallel through CmpConsentRetry, appends every response to
 * the shared results array, and reports to an optional OTCallback on the main dispatcher. A
 * response whose PC or VL field equals "error" clears the shared succeeded flag, and run never
 * sets that flag back to true. On success, two preference flags are set to false before the
 * callback gets code 1 with the whole results array. On failure, cached PC and vendor data from
 * ConsentDataManager are returned with code 19 if either exists; otherwise onFailure gets code 3.
 */
package com.lansano.otpublishers.headless.cmp.api

import android.util.Log
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class PcVlFetchCoroutine(
    private val fetcher: CmpConsentRetry,
    private val environment: String,
    private val sdk: OTPublishersHeadlessSDK,
    private val results: JSONArray,
    private val succeeded: Ref.BooleanRef,
    private val callback: OTCallback?,
) {
    suspend fun run() {
        val networkStart = System.currentTimeMillis()
        val responses = CmpConsentRetry.fetchInParallel(
            fetcher,
            listOf(
                "PC",
                "VL"
            ),
            environment,
            sdk
        )

        // Track PC/VL total network duration (tag 13)
        CmpConfig.logResponseTime(System.currentTimeMillis(), networkStart, 13)
        OTLogger.log(
            "OTCMP",
            "OT CMP network call end time = ${System.currentTimeMillis()}"
        )

        // Error responses are appended too, so results keeps every fetched item in the order
        // fetchInParallel returns them. For example, a response of {VL:"error"} is stored as it is
        // and also clears succeeded.
        for (result in responses) {
            println("Network call completed with response: $result")

            if (result.optString("PC") == "error" ||
                result.optString("VL") == "error") {
                succeeded.element = false
            }

            results.put(result)
        }
        val successResponse =
            OTResponse(
                "OTSuccess",
                1,
                "OT data fetch successful.",
                results.toString(),
            )

        if (succeeded.element) {
            // The !! throws if ConsentDataManager has no preferences, and that happens before any
            // callback runs.
            val otPublishersSharedPreferences = ConsentDataManager(fetcher.callerContext).preferences!!

            val sharedPreferencesEditor = otPublishersSharedPreferences.edit()

            // apply writes asynchronously, so the callback below may run before these values are
            // persisted.
            sharedPreferencesEditor
                .putBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", false)
                .putBoolean("OT_CMP_DATA_FROM_OFFLINE_SOURCE", false)
                .apply()

            withContext(Dispatchers.Main) {
                callback?.onSuccess(successResponse)
            }
        } else {
            OTLogger.log("OTCMP", "startNetworkCall: failed")

            // fallback to cached data
            val consentDataManager = ConsentDataManager(fetcher.callerContext)
            val cachedPC = consentDataManager.getPcData()
            val cachedVendor = consentDataManager.getVendorData()
            // Either source alone is enough: an empty PC with non-empty vendor data still counts
            // as a usable fallback.
            val fallbackAvailable = !JsonUtils.isNullOrEmpty(cachedPC) || cachedVendor.isNotEmpty()
            withContext(Dispatchers.Main) {
                if (fallbackAvailable) {
                    OTLogger.log("OTCMP", Log.INFO, "PC/VL fetch failed but cached data available. Returning success with cached data.")
                    val fallbackArray = JSONArray()
                    // A missing PC is sent as an empty string, so the fallback array always has
                    // two entries, PC first and then VL.
                    fallbackArray.put(JSONObject().put("PC", if (!JsonUtils.isNullOrEmpty(cachedPC)) cachedPC.toString() else ""))
                    fallbackArray.put(JSONObject().put("VL", cachedVendor))
                    callback?.onSuccess(
                        OTResponse(
                            "OTSuccess",
                            19,
                            "PC/VL fetch failed. Using cached data from previous fetch.",
                            fallbackArray.toString()
                        )
                    )
                } else {
                    callback?.onFailure(
                        OTResponse(
                            "OTError",
                            3,
                            "Failed to fetch OT CMP data",
                            ""
                        )
                    )
                }
            }
        }
    }
}
