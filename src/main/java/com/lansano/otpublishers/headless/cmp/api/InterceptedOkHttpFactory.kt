/*
 * Builds a fresh OkHttp client on each call, with 20-second connect, read and write timeouts and a
 * RetryInterceptor added.
 */
package com.lansano.otpublishers.headless.cmp.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object InterceptedOkHttpFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(RetryInterceptor())
        .build()
}
