/*
 * Builds an OkHttp client with 20-second connect, read and write timeouts that reuses the default
 * client's connection pool and dispatcher, so it shares sockets and thread limits.
 */
package com.lansano.otpublishers.headless.cmp.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

private object PooledOkHttpFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .connectionPool(NetworkRequestHandler.ApiClientHelper.getDefaultClient().connectionPool)
        .dispatcher(NetworkRequestHandler.ApiClientHelper.getDefaultClient().dispatcher)
        .build()
}
