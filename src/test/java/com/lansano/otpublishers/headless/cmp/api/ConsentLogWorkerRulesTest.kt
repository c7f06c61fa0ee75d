package com.lansano.otpublishers.headless.cmp.api

import android.app.Application
import android.content.SharedPreferences
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.cmp.CmpConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer
import java.net.URL
import java.util.UUID

/** The consent-log worker's outcome rules, each run through WorkManager against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ConsentLogWorkerRulesTest {

    private lateinit var app: Application
    private lateinit var server: StubServer
    private lateinit var prefs: SharedPreferences

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = StubServer.start(0)
        OTCustomConfigurator.setBaseUrl(server.url("/"))
        OTCustomConfigurator.setProxyDomainURLString(OTProxyType.LogConsent::class.java, server.url("/proxy/save-log-consent"))
        prefs = PreferencesFactory(app, ".OT_CMP_DEFAULT_USER").get()
    }

    @After
    fun tearDown() {
        OTCustomConfigurator.setBaseUrl(null)
        OTCustomConfigurator.setProxyDomainURLString(OTProxyType.LogConsent::class.java, null)
        server.stop()
    }

    /** Stores [payload], enqueues the worker as the SDK does, runs it, and answers its state and the payload id. */
    private fun log(payload: String, proxy: Boolean = false, beforeRun: () -> Unit = {}): Pair<WorkInfo, String> {
        val direct = CmpConfig.getEnvironmentUrl("", "https://consent.invalid/cfw/cmp/v1/save-log-consent")
        val url = if (proxy) OTCustomConfigurator.getProxyDomainURLString(OTProxyType.LogConsent(URL(direct)))!! else direct
        val payloadId = UUID.randomUUID().toString()
        prefs.edit().putString(payloadId, payload).commit()
        val (request, workManager) = NetworkRequestHandler(app).enqueueConsentWorker(url, payloadId, proxy, "", true)
        beforeRun()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(request.id)
        return workManager.getWorkInfoById(request.id).get()!! to payloadId
    }

    private val payload get() = CmpConfig.buildConsentPayload("Banner - Allow All", true, app)

    @Test
    fun successStoresTheAnswerUnlessANewerSyncCameAndAlwaysDropsThePayload() {
        val (info, payloadId) = log(payload)
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertEquals(1, server.posted("save-log-consent").size)
        assertFalse(prefs.contains(payloadId))
        assertFalse(prefs.contains("OT_CMP_SDK_LAST_WORKER_ID"))
        assertTrue(prefs.getString("OT_CMP_CONSENT_RECEIPT", "")!!.isNotEmpty())
        assertTrue(prefs.getString("OT_CMP_OT_CONSENT_STR", "")!!.isNotEmpty())

        // data synced after the log was queued is newer than the log's answer: the answer is not stored
        prefs.edit().remove("OT_CMP_CONSENT_RECEIPT").commit()
        val (stale, staleId) = log(payload) { prefs.edit().putLong("OT_CMP_SDK_LAST_SYNCED_TIME", Long.MAX_VALUE).commit() }
        assertEquals(WorkInfo.State.SUCCEEDED, stale.state)
        assertFalse(prefs.contains(staleId))
        assertFalse(prefs.contains("OT_CMP_CONSENT_RECEIPT"))
    }

    @Test
    fun failuresRetryOnlyWhatCanSucceedLaterAndKeepThePayloadForIt() {
        // a proxy failure fails at once and keeps the payload for the direct fallback
        server.failWith("save-log-consent", 500)
        val (proxied, proxiedId) = log(payload, proxy = true)
        assertEquals(WorkInfo.State.FAILED, proxied.state)
        assertTrue(prefs.contains(proxiedId))

        // a server error is retried with the payload kept
        server.failWith("save-log-consent", 503)
        val (retried, retriedId) = log(payload)
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)
        assertTrue(prefs.contains(retriedId))

        // a client error can't be fixed by sending again: the payload is dropped
        server.failWith("save-log-consent", 400)
        val (rejected, rejectedId) = log(payload)
        assertEquals(WorkInfo.State.FAILED, rejected.state)
        assertFalse(prefs.contains(rejectedId))

        // an empty payload fails without a request
        server.failWith("save-log-consent", 0)
        val sent = server.posted("save-log-consent").size
        assertEquals(WorkInfo.State.FAILED, log("").first.state)
        assertEquals(sent, server.posted("save-log-consent").size)
    }
}
