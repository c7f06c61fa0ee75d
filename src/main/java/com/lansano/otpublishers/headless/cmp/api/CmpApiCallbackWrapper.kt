package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The data fetch run by the SDK's start and by the screens when data must be fetched (handed to
 * [CmpConsentRetry.retryPendingWork] as its onReady): the banner, then the preference center and vendor
 * list together, through the fetch coroutines, off the main thread. [callback] gets one answer on the main
 * thread, from the PC/VL step: 1 with the PC and VL responses; 19 with cached data when a fetch failed
 * (a failed banner fetch clears the shared flag, so it leads there too); 3 when nothing is cached or the
 * fetch threw.
 */
class CmpApiCallbackWrapper(
    private val retry: CmpConsentRetry,
    private val environment: String,
    private val sdk: OTPublishersHeadlessSDK?,
    private val callback: OTCallback?,
) : () -> Unit {

    override fun invoke() {
        // invoke returns at once, and the fetch runs on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The fetch code reloads the SDK's state after storing data, so one is needed here.
                val headlessSdk = sdk ?: OTPublishersHeadlessSDK(retry.callerContext)
                // The flag starts true; the banner step may clear it, and the PC/VL step reads it
                // to choose code 1 or 19.
                val succeeded = Ref.BooleanRef().apply { element = true }
                // The banner step gets no callback, so only the PC/VL step answers.
                BannerFetchCoroutine(retry, environment, headlessSdk, succeeded, null).run()
                PcVlFetchCoroutine(retry, environment, headlessSdk, JSONArray(), succeeded, callback).run()
            } catch (e: Exception) {
                OTLogger.error("OTCMP", "OT CMP data fetch failed: ${e.message}")
                // The callback is always answered on the main thread.
                withContext(Dispatchers.Main) {
                    callback?.onFailure(OTResponse("OTError", 3, "Failed to fetch OT CMP data: ${e.message}", ""))
                }
            }
        }
    }
}
