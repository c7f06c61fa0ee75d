package com.lansano.otpublishers.headless.cmp.api

import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.CmpConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.util.UUID

/** The consent-log worker's outcome rules, each run through WorkManager against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ConsentLogWorkerRulesTest : SdkTestSupport() {

    /** Stores [payload], enqueues the worker as the SDK does, runs it, and answers its state and the payload id. */
    private fun log(payload: String, proxy: Boolean = false, beforeRun: () -> Unit = {}): Pair<WorkInfo, String> {
        val direct = CmpConfig.getEnvironmentUrl("", "https://consent.invalid/cfw/cmp/v1/save-log-consent")
        val url = if (proxy) OTCustomConfigurator.getProxyDomainURLString(OTProxyType.LogConsent(URL(direct)))!! else direct
        val payloadId = UUID.randomUUID().toString()
        // The payload is stored under a fresh id before enqueueing; each test then checks whether
        // that key survived the run.
        prefs().edit().putString(payloadId, payload).commit()
        val (request, workManager) = NetworkRequestHandler(app).enqueueConsentWorker(url, payloadId, proxy, "", true)
        // beforeRun acts after the work is queued but before it runs, as a sync during the wait
        // would.
        beforeRun()
        // The test driver runs the work only once its constraints are marked as met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(request.id)
        return workManager.getWorkInfoById(request.id).get()!! to payloadId
    }

    private val payload get() = CmpConfig.buildConsentPayload("Banner - Allow All", true, app)

    @Test
    fun anAnswerOlderThanTheLastSyncIsNotStoredButItsPayloadIsDropped() {
        // data synced after the log was queued is newer than the log's answer (the stored answer itself is
        // checked by the SDK's save-consent job test)
        val (stale, staleId) = log(payload) { prefs().edit().putLong("OT_CMP_SDK_LAST_SYNCED_TIME", Long.MAX_VALUE).commit() }
        assertEquals(WorkInfo.State.SUCCEEDED, stale.state)
        // The log was still sent once; only storing its answer is skipped.
        assertEquals(1, server.posted("save-log-consent").size)
        assertFalse(prefs().contains(staleId))
        assertFalse(prefs().contains("OT_CMP_CONSENT_RECEIPT"))
    }

    @Test
    fun failuresRetryOnlyWhatCanSucceedLaterAndKeepThePayloadForIt() {
        // a proxy failure fails at once and keeps the payload for the direct fallback
        server.failWith("save-log-consent", 500)
        val (proxied, proxiedId) = log(payload, proxy = true)
        assertEquals(WorkInfo.State.FAILED, proxied.state)
        assertTrue(prefs().contains(proxiedId))

        // a server error is retried with the payload kept
        server.failWith("save-log-consent", 503)
        val (retried, retriedId) = log(payload)
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        // After one run the work is queued again for a retry.
        assertEquals(1, retried.runAttemptCount)
        assertTrue(prefs().contains(retriedId))

        // a client error can't be fixed by sending again: the payload is dropped
        server.failWith("save-log-consent", 400)
        val (rejected, rejectedId) = log(payload)
        assertEquals(WorkInfo.State.FAILED, rejected.state)
        assertFalse(prefs().contains(rejectedId))

        // an empty payload fails without a request
        server.failWith("save-log-consent", 0)
        // The post count is taken before the run, so the check shows that no request went out.
        val sent = server.posted("save-log-consent").size
        assertEquals(WorkInfo.State.FAILED, log("").first.state)
        assertEquals(sent, server.posted("save-log-consent").size)
    }
}
