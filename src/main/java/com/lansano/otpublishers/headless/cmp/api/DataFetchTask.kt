package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.CmpConfig
import org.json.JSONObject

internal class DataFetchTask(
    private val source: CmpConsentRetry,
    private val key: String,
    private val sdk: OTPublishersHeadlessSDK
) {

    /**
     * Fetches data based on the requested key ("VL" or "PC") and extracts the value
     * corresponding to that key from the JSON response.
     *
     * Returns the extracted value as a string or an empty string if no data is found.
     */
    suspend fun fetch(): String {
        // Check if there is cached data; used as parameter for the network request
        val hasCachedData = CmpConsentRetry.hasCachedData(source, key)
        // Select the appropriate data request based on the "key" value
        val data: Any? = when {
            // Key is "PC": fetch from Preference Center
            key.equals("PC", ignoreCase = true) -> {
                // Unlike JsonRequestTask, this passes an empty environment to buildUrl, so the dev
                // and qa host swap is not applied here.
                var url = CmpConfig.getEnvironmentUrl("", "https://mobile-data.example/cfw/cmp/v1/preferences")
                val req = NetworkRequestHandler(source.callerContext)
                val data = req.getPreferenceCenterData(sdk, url, hasCachedData)
                OTLogger.log("PC", "PC data: " + data)
                data
            }
            // Key is "VL": fetch from Vendor List
            key.equals("VL", ignoreCase = true) -> {
                var url = CmpConfig.getEnvironmentUrl("", "https://mobile-data.example/cfw/cmp/v1/vendors")
                val req = NetworkRequestHandler(source.callerContext)
                val data = req.getVendorListData(sdk, url, hasCachedData)
                OTLogger.log("VL", "VL data:" + data)
                data
            }
            // Default case: No valid key provided, no data
            else -> null
        }
        // If data is not empty, create a JSON object and extract value corresponding to the key
        return if (data?.toString().isNullOrEmpty()) {
            ""
        } else {
            // Create a JSON object from the fetched data
            val json = JSONObject(data.toString())
            // The response is expected to hold the data under the same key that was requested,
            // such as "PC" or "VL".
            OTLogger.log("data", "json data : " + json.opt(key))
            // Return the value associated with the requested key; return empty string if none
            json.opt(key)?.toString() ?: ""
        }
    }
}
