/*
 * Checks three rules of the request layer. The first is which responses count as usable JSON and
 * which retry payloads count as errors. The second is which consent-string headers buildHeaders
 * adds, depending on its two flags and the stored offline-source marker. The third is that saving
 * consent makes background retries queued before the save never deliver a result. The last test
 * fills the retry executor's two threads with blocked tasks so that a retry is still waiting when
 * the save happens, and relies on state that saveConsentData writes.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Rules of the request layer: what counts as data, which headers go out, which background retries may still save. */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest : SdkTestSupport() {

    @Test
    fun onlyA200JsonObjectCountsAsDataAndServerErrorsAreRecognised() {
        val handler = NetworkRequestHandler(app)
        // Leading and trailing whitespace around an object is accepted. A 204, a JSON array, an
        // empty body, an error status and a null response are all refused.
        assertTrue(handler.isValidJsonResponse(Response.success(" {\"a\":1}\n")))
        assertFalse(handler.isValidJsonResponse(Response.success(204, "{}")))
        assertFalse(handler.isValidJsonResponse(Response.success("[{}]")))
        assertFalse(handler.isValidJsonResponse(Response.success("")))
        assertFalse(handler.isValidJsonResponse(Response.error(500, "{}".toResponseBody())))
        assertFalse(handler.isValidJsonResponse(null))

        // An errors array, an empty object, text that is not JSON, and null all count as error
        // payloads. Only the object carrying appConfig does not.
        assertTrue(CmpConsentRetry.isErrorPayload("{\"errors\":[{\"code\":500,\"message\":\"down\"}]}"))
        assertTrue(CmpConsentRetry.isErrorPayload("{}"))
        assertTrue(CmpConsentRetry.isErrorPayload("not json"))
        assertTrue(CmpConsentRetry.isErrorPayload(null))
        assertFalse(CmpConsentRetry.isErrorPayload("{\"appConfig\":{}}"))
    }

    @Test
    fun consentStringsAreLeftOutOnlyWhenAskedForAndTheDataIsOffline() {
        val prefs = prefs()
        // The stored consent string has surrounding spaces, and the header check below expects
        // them trimmed to "cs".
        prefs.edit().putString("OT_CMP_OT_CONSENT_STR", " cs ").putString("IABTCF_TCString", "tc")
            .putString("IABGPP_HDR_GppString", "gpp").putString("IABTCF_AddtlConsent", "ac").commit()
        val request = Request.Builder().url("http://127.0.0.1/x").build()
        val piiHeaders = listOf("OT-Consent-String", "OT-Tcf-Eu2v2-Consent-String", "OT-GPP-String", "OT-Addtl-Consent-String")

        // With no offline marker, all four consent-string headers go out and explicit consent
        // reads "true", even though the second flag is true.
        val online = NetworkRequestHandler(app).buildHeaders(request, true, true).build()
        assertEquals(listOf("cs", "tc", "gpp", "ac"), piiHeaders.map { online.header(it) })
        assertEquals("true", online.header("OT-Explicit-Consent"))

        prefs.edit().putBoolean("OT_CMP_DATA_FROM_OFFLINE_SOURCE", true).commit()
        val handler = NetworkRequestHandler(app)
        // A handler created after the offline marker is written, called with the second flag true,
        // leaves out the four strings and the explicit-consent header but keeps the platform
        // header. Passing false as the second flag keeps the consent string even offline.
        val offline = handler.buildHeaders(request, true, false).build()
        assertEquals(listOf(null, null, null, null), piiHeaders.map { offline.header(it) })
        assertNull(offline.header("OT-Explicit-Consent"))
        assertEquals("Android", offline.header("OT-Platform"))
        assertEquals("cs", handler.buildHeaders(request, false, false).build().header("OT-Consent-String"))
    }

    @Test
    fun aConsentSaveDropsTheBackgroundRetriesScheduledBeforeIt() {
        val url = CmpConfig.getEnvironmentUrl("", "https://data.invalid/cfw/cmp/v1/banner")
        val handler = NetworkRequestHandler(app)
        // both retry threads busy, so the retry below waits in the queue
        val release = CountDownLatch(1)
        // Both tasks wait on the latch, so the stale retry submitted next sits in the queue until
        // the consent is saved and the latch opens.
        repeat(2) { RetryExecutor.submitRetry { release.await(5, TimeUnit.SECONDS) } }
        val stale = AtomicReference<String>()
        handler.retryInBackground("stale", url) { stale.set(it) }

        ConsentDataManager(app).saveConsentData(
            "{\"receipt\":\"r1\",\"storageKeys\":{\"OT_GroupConsents\":{\"C0002\":1},\"OT_LastConsentedDate\":\"2026-01-01T00:00:00Z\"}}", true
        )
        // The latch is released only after the save, so the queued stale retry cannot run before
        // it.
        release.countDown()

        val fresh = AtomicReference<String>()
        val done = CountDownLatch(1)
        // A retry submitted after the save still delivers, and its body contains appConfig from
        // the stub banner data.
        handler.retryInBackground("fresh", url) { fresh.set(it); done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertTrue(fresh.get().contains("appConfig"))
        // The pause gives the stale task time to run. Its callback must still never have received
        // a body.
        Thread.sleep(300)
        assertNull(stale.get())
    }
}
