/*
 * An OkHttp interceptor: the request goes out with the handler's headers but keeps its own method
 * and body, and only this rebuilt request is logged and sent on.
 */
package com.lansano.otpublishers.headless.cmp.api

import okhttp3.Interceptor
import okhttp3.Response

/** Adds the SDK's request headers ([NetworkRequestHandler.buildHeaders]) to each request and logs it. */
internal class CmpInterceptor(private val handler: NetworkRequestHandler) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = handler.buildHeaders(request, excludePIICredentials = false, shouldLogConsent = false)
            .method(request.method, request.body)
            .build()
        NetworkRequestHandler.ApiClientHelper.logRequest("UCP API", newRequest)
        // The original request is dropped here, so the rest of the chain sees only the copy that
        // carries the headers.
        return chain.proceed(newRequest)
    }
}
