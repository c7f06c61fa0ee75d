/*
 * Requests several CMP data types at once, each through JsonRequestTask on Dispatchers.IO, and
 * returns their JSON results.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ParallelJsonFetcher(private val source: CmpConsentRetry, private val environment: String, private val sdk: OTPublishersHeadlessSDK, private val dataTypes: List<String>) {

    // Fetches every requested data type concurrently and waits for all results
    suspend fun fetchAll(): List<JSONObject> = coroutineScope {
        // Results come back in the same order as dataTypes. If any fetch throws, coroutineScope
        // cancels the others and rethrows, and an empty list yields an empty result.
        dataTypes.map { dataType ->
            async { JsonIoFetcher(source, environment, sdk, dataType).fetch() }
        }.awaitAll()
    }

    class JsonIoFetcher(
        private val source: CmpConsentRetry,
        private val environment: String,
        private val sdk: OTPublishersHeadlessSDK,
        private val dataType: String,
    ) {

        /**
         * Each fetch moves to the IO dispatcher itself, so callers may invoke it from any context.
         */
        suspend fun fetch(): JSONObject = withContext(Dispatchers.IO) {
            JsonRequestTask(source, environment, sdk, dataType).fetch()
        }
    }
}
