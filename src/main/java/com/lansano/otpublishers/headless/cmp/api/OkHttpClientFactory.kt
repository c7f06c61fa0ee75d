/*
 * Builds an OkHttp client that shares the default client's connection pool and dispatcher but
 * allows longer limits: 15 s to connect, 45 s to read or write, 60 s per call.
 */
package com.lansano.otpublishers.headless.cmp.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object OkHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectionPool(NetworkRequestHandler.ApiClientHelper.getDefaultClient().connectionPool)
        .dispatcher(NetworkRequestHandler.ApiClientHelper.getDefaultClient().dispatcher)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()
}
