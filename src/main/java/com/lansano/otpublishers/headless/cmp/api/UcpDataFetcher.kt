/*
 * Builds and sends the request for UCP purposes data. Invoking an instance refreshes the stored
 * consent string through the repository, then runs performUcpDataFetch, which picks the host by
 * environment and routes the address through OTCustomConfigurator.applyBaseUrl. It then enqueues
 * an asynchronous request on a one-off Retrofit client. That client adds a CmpInterceptor on the
 * same repository, and the reply goes to UcpResponseCallback with the SDK, the pending-request
 * flag and the caller's callback.
 */
package com.lansano.otpublishers.headless.cmp.api

import android.util.Log
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.CmpConfig
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

internal class UcpDataFetcher(
    private val repository: NetworkRequestHandler,
    private val sdk: OTPublishersHeadlessSDK?,
    private val hadPendingRequest: Boolean,
    private val callback: OTCallback
) : () -> Unit{

    /**
     * Reloads the consent string from preferences first so the fetch that follows sends the
     * latest value.
     */
    override fun invoke() {
        repository.refreshConsentString()
        performUcpDataFetch(hadPendingRequest)
    }

    /**
     * Fetch UCP purposes data.
     */
    fun performUcpDataFetch(hadPendingRequest: Boolean) {
        OTLogger.log(
            "OTCMP",
            Log.DEBUG,
            "UCP: checkConsentAndFetchUi completed, proceeding with UCP data fetch"
        )

        var url = "https://mobile-data.onetrust.io/cfw/cmp/v1/uc-purposes"

        // Adjust the URL for "dev" or "qa" environment
        val env = CmpConfig.environment
        // Only "dev" or "qa", in any letter case, change the host; null, empty or any other value
        // keeps the default address.
        if (!env.isNullOrEmpty() && (env.equals("dev", ignoreCase = true) || env.equals(
                "qa",
                ignoreCase = true
            ))
        ) {
            // Replaces every ".io", so the host's ".io" becomes ".dev"; the path holds none.
            url = url.replace(".io", ".dev", ignoreCase = true)
        }

        val apiPath = OTCustomConfigurator.applyBaseUrl(url)
        OTLogger.log("OTCMP", Log.DEBUG, "UCP API called ")
        // A new client is built on every call, and the scalars converter hands the body back as a
        // plain string. enqueue returns at once and the outcome reaches UcpResponseCallback later.
        // If getUrl yields null, nothing is sent and the callback is never called.
        Retrofit.Builder()
            .baseUrl(NetworkRequestHandler.ApiClientHelper.getBaseUrl())
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(
                NetworkRequestHandler.ApiClientHelper.getDefaultClient().newBuilder()
                    .addInterceptor(CmpInterceptor(repository))
                    .build()
            )
            .build()
            .create(ConsentApiService::class.java)
            .getUrl(apiPath)
            ?.enqueue(UcpResponseCallback(repository, sdk, hadPendingRequest, callback))

    }
}
