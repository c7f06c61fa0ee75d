/*
 * Receives the Retrofit result of the UCP request and turns it into an OTCallback call. A valid
 * JSON body is saved through ConsentDataManager, together with the pending-request flag, before
 * onSuccess is called. An invalid body, or an exception while handling the response, gives error
 * code 18. A transport failure tries stored UCP data first.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Handles the UCP API response, falling back to cached UCP data when the call fails.
internal class UcpResponseCallback(
    private val manager: NetworkRequestHandler,
    private val sdk: OTPublishersHeadlessSDK?,
    private val hadPendingRequest: Boolean,
    private val callback: OTCallback,
) : Callback<String> {
    override fun onResponse(call: Call<String>, response: Response<String>) {
        try {
            if (manager.isValidJsonResponse(response)) {
                val ucpSuccess = OTResponse(
                    "OTSuccess",
                    1,
                    "UCP Data fetch successful",
                    response.body(),
                )
                // The data is saved before onSuccess, so stored UCP data is already current when
                // the caller is notified.
                ConsentDataManager(manager.context).saveUcpData(sdk, response.body(), hadPendingRequest)
                callback.onSuccess(ucpSuccess)
            } else {
                val errorBody = response.errorBody()
                // A missing error body and a null from string() both fall back to the text
                // "Unknown error".
                val errorMessage = if (errorBody != null) errorBody.string() ?: "Unknown error" else "Unknown error"
                OTLogger.error("OTCMP", "UCP Data fetch failed:  $errorMessage")
                callback.onFailure(OTResponse("OTError", 18, errorMessage, ""))
            }
        } catch (e: Exception) {
            // Exceptions from the validity check, the save, reading the error body or the callback
            // itself all end here with a generic message.
            OTLogger.error("OTCMP", "Error while fetching UCP data:  ${e.message}")
            callback.onFailure(OTResponse("OTError", 18, "failed to fetch OT UCP data", ""))
        }
    }

    override fun onFailure(call: Call<String>, t: Throwable) {
        OTLogger.error("NetworkRequestHandler", "UCP API Failed :  ${t.message}")

        val cachedUcpData = ConsentDataManager(manager.context).getUcpData()
        // Cached data counts only when it exists and has at least one entry; otherwise the result
        // is error code 18 with no data.
        if (cachedUcpData != null && cachedUcpData.length() > 0) {
            OTLogger.warn("OTCMP", "UCP fetch failed but cached data available. Returning success with cached data.")
            callback.onSuccess(
                OTResponse(
                    "OTSuccess",
                    19,
                    "UCP fetch failed. Using cached data from previous fetch.",
                    cachedUcpData.toString(),
                )
            )
        } else {
            callback.onFailure(OTResponse("OTError", 18, "failed to fetch OT UCP data", ""))
        }
    }
}
