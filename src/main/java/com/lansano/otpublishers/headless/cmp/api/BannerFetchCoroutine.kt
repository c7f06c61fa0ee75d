/*
 * Runs one banner fetch through CmpConsentRetry, records how long it took, and reports the outcome
 * to an optional OTCallback on the main dispatcher. The outcome rests on the shared succeeded
 * flag. Run only ever clears that flag, so its value on entry matters, and an error payload clears
 * it. On failure, banner JSON cached by ConsentDataManager is returned as a success with code 19.
 * Only when no cached banner exists does onFailure fire, with code 17.
 */
package com.lansano.otpublishers.headless.cmp.api

import android.util.Log
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BannerFetchCoroutine(
    private val fetcher: CmpConsentRetry,
    private val environment: String,
    private val sdk: OTPublishersHeadlessSDK,
    private val succeeded: Ref.BooleanRef,
    private val callback: OTCallback?,
) {
    suspend fun run() {
        val responseStartTimeMillis = System.currentTimeMillis()
        val responseJson = CmpConsentRetry.fetchBanner(fetcher, environment, sdk)
        // Track banner API duration (tag 13)
        CmpConfig.logResponseTime(System.currentTimeMillis(), responseStartTimeMillis, 13)
        OTLogger.log(
            "OTCMP",
            "OT CMP network call end time = ${System.currentTimeMillis()}"
        )
        OTLogger.log("OTCMP", "Banner network call completed with response: $responseJson")

        if (CmpConsentRetry.isErrorPayload(responseJson)) {
            // The flag is written through the Ref so the caller sees the failure after run
            // returns; nothing here sets it back to true.
            succeeded.element = false
        }

        // This is built from the fresh response before the flag is checked, but it is only
        // delivered on the success path.
        val successResponse = OTResponse(
            "OTSuccess",
            1,
            "OT data fetch successful.",
            responseJson.toString(),
        )

        if (succeeded.element) {
            withContext(Dispatchers.Main) {
                callback?.onSuccess(successResponse)
            }
        } else {
            // fallback to cached banner data
            val cachedBanner = ConsentDataManager(fetcher.callerContext).getBannerJson()
            withContext(Dispatchers.Main) {
                if (!JsonUtils.isNullOrEmpty(cachedBanner)) {
                    OTLogger.log("OTCMP", Log.INFO, "Banner API failed but cached data available. Returning success with cached data.")
                    val fallbackResponse = OTResponse(
                        "OTSuccess",
                        19,
                        "Banner API fetch failed. Using cached data from previous fetch.",
                        cachedBanner.toString()
                    )
                    callback?.onSuccess(fallbackResponse)
                } else {
                    // No cached data available, return error
                    val errorResponse = OTResponse(
                        "OTError",
                        17,
                        responseJson,
                        ""
                    )
                    // The fetched responseJson is passed as the message, so the failure carries
                    // whatever the fetch returned, while the data field is empty.
                    callback?.onFailure(errorResponse)
                }
            }
        }
    }
}
