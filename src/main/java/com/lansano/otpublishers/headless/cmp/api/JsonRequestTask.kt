/*
 * Fetches one CMP data set as a JSONObject: a dataType of "PC" (any case) requests
 * preference-center data, and any other dataType requests the vendor list. Both branches derive
 * the URL the same way and pass the cached-data flag to NetworkRequestHandler.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import org.json.JSONObject

internal class JsonRequestTask(private val source: CmpConsentRetry, private val environment: String, private val sdk: OTPublishersHeadlessSDK, private val dataType: String) {

    suspend fun fetch(): JSONObject {
        // Cached data is checked before the endpoint is chosen and passed to whichever request
        // runs.
        val hasCachedData = CmpConsentRetry.hasCachedData(source, dataType)

        // Any value other than "PC", including "VL" or an unknown type, falls into the vendor-list
        // branch.
        return if (dataType.equals("PC", ignoreCase = true)) {
            var url = "https://mobile-data.example/cfw/cmp/v1/preferences"
            if (environment.isNotEmpty() && (environment.equals("dev", ignoreCase = true) ||
                        environment.equals("qa", ignoreCase = true))) {
                url = url.replace(".io", ".dev", true)
            }
            // The environment-adjusted URL is passed through OTCustomConfigurator.applyBaseUrl
            // before the request is made.
            NetworkRequestHandler(source.callerContext).getPreferenceCenterData(sdk, OTCustomConfigurator.applyBaseUrl(url), hasCachedData)
        } else {
            var url = "https://mobile-data.example/cfw/cmp/v1/vendors"
            if (environment.isNotEmpty() && (environment.equals("dev", ignoreCase = true) ||
                        environment.equals("qa", ignoreCase = true))) {
                url = url.replace(".io", ".dev", true)
            }
            NetworkRequestHandler(source.callerContext).getVendorListData(sdk, OTCustomConfigurator.applyBaseUrl(url), hasCachedData)
        }
    }
}
