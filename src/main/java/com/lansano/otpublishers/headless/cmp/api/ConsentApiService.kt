/*
 * Retrofit service whose methods each take the full request URL at call time through @Url and
 * return a Call that delivers the response body as a String. The POST methods send a raw String
 * body and the GET methods send none. Each Retry variant has the same annotations and parameters
 * as its plain counterpart, so Retrofit builds identical requests for both.
 */
package com.lansano.otpublishers.headless.cmp.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface ConsentApiService {
    @Headers("Content-Type: application/json")
    @POST
    fun postPayload(
        @Url url: String?,
        @Body payload: String?
    ): Call<String>?

    @Headers("Content-Type: application/json")
    @POST
    fun postPayloadRetry(
        @Url url: String?,
        @Body payload: String?
    ): Call<String>?

    @Headers("Content-Type: application/json")
    @GET
    fun getUrl(
        @Url url: String?
    ): Call<String>?

    @Headers("Content-Type: application/json")
    @GET
    fun getUrlRetry(
        @Url url: String?
    ): Call<String>?
}
