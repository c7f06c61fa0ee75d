package com.lansano.otpublishers.headless.Public

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProfileSyncParams
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StubServer
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/** The SDK's jobs as an app runs them through [OTPublishersHeadlessSDK], against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {

    private lateinit var app: Application
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = StubServer.start(0)
        pointAt(server.port())
    }

    @After
    fun tearDown() {
        server.stop()
        pointAt(null)
    }

    @Test
    fun startStoresTheServerDataAndAnswersSuccess() {
        val sdk = OTPublishersHeadlessSDK(app)
        val response = start(sdk)
        assertEquals("OTSuccess", response.responseType)
        assertEquals(1, response.responseCode)
        assertEquals("DE", JSONObject(prefs().getString("OT_CMP_BANNER_DATA", "{}")!!).getJSONObject("appConfig").getString("countryCode"))
        assertTrue(sdk.preferenceCenterData!!.has("pcUIData"))
        assertEquals("Sample Ad Exchange", sdk.getVendorListUI("iab")!!.getJSONObject("1").getString("name"))
    }

    @Test
    fun startFailsWhenNothingIsCachedAndTheServerIsUnreachableOrAnswersAnError() {
        pointAt(closedPort())
        val unreachable = start(OTPublishersHeadlessSDK(app))
        assertEquals("OTError", unreachable.responseType)
        assertEquals(3, unreachable.responseCode)

        pointAt(server.port())
        listOf("banner", "preferences", "vendors").forEach { server.failWith(it, 500) }
        val error = start(OTPublishersHeadlessSDK(app))
        assertEquals("OTError", error.responseType)
        assertEquals(3, error.responseCode)
        assertTrue(prefs().getString("OT_CMP_BANNER_DATA", "").isNullOrEmpty())
    }

    @Test
    fun startFallsBackToCachedDataWhenTheServerLaterFails() {
        assertEquals(1, start(OTPublishersHeadlessSDK(app)).responseCode)

        listOf("banner", "preferences", "vendors").forEach { server.failWith(it, 503) }
        val error = start(OTPublishersHeadlessSDK(app))
        assertEquals("OTSuccess", error.responseType)
        assertEquals(19, error.responseCode)

        pointAt(closedPort())
        val sdk = OTPublishersHeadlessSDK(app)
        val unreachable = start(sdk)
        assertEquals(19, unreachable.responseCode)
        // the cached consent stays readable
        assertEquals(2, sdk.getConsentStatusForGroupId("C0001"))
    }

    @Test
    fun consentReadsMatchTheServedData() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        assertEquals(2, sdk.getConsentStatusForGroupId("C0001"))
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"))
        assertEquals(-1, sdk.getConsentStatusForGroupId("C9999"))
        assertEquals(0, sdk.getPurposeConsentLocal("C0005"))
        assertEquals(1, sdk.getPurposeLegitInterestLocal("C0003"))
        assertEquals(-1, sdk.getPurposeLegitInterestLocal("C0001"))
    }

    @Test
    fun savedConsentIsLoggedByTheWorkerAndTheAnswerIsStored() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val bannerReceipt = prefs().getString("OT_CMP_CONSENT_RECEIPT", "")
        sdk.updatePurposeConsent("C0002", true)
        sdk.updatePurposeConsent("C0001", false) // always active: not staged
        assertEquals(1, sdk.getPurposeConsentLocal("C0002"))
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"))
        assertEquals(2, sdk.getPurposeConsentLocal("C0001"))

        sdk.saveConsent("Preference Center - Confirm")
        assertEquals(1, sdk.getConsentStatusForGroupId("C0002"))
        val workerId = runConsentWorker()

        val posted = server.posted("save-log-consent")
        assertEquals(1, posted.size)
        val body = JSONObject(posted[0])
        assertEquals("Preference Center - Confirm", body.getString("interactionType"))
        val groups = body.getJSONObject("consent").getJSONObject("groupConsents")
        assertEquals(1, groups.getInt("C0002"))
        assertEquals(2, groups.getInt("C0001"))
        // the server's answer is stored, and the worker's record is cleared
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(workerId).get()!!.state)
        assertNotEquals(bannerReceipt, prefs().getString("OT_CMP_CONSENT_RECEIPT", ""))
        assertFalse(prefs().getString("OT_CMP_LAST_CONSENTED_DATE", "").isNullOrEmpty())
        assertNull(prefs().getString("OT_CMP_SDK_LAST_WORKER_ID", null))
        assertEquals(1, OTPublishersHeadlessSDK(app).getConsentStatusForGroupId("C0002"))
    }

    @Test
    fun resetDiscardsStagedChanges() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        sdk.updatePurposeConsent("C0002", true)
        sdk.updatePurposeLegitInterest("C0003", false)
        sdk.updateVendorConsent("iab", "1", true)
        sdk.resetUpdatedConsent()
        assertEquals(0, sdk.getPurposeConsentLocal("C0002"))
        assertEquals(1, sdk.getPurposeLegitInterestLocal("C0003"))
        assertEquals(0, sdk.getVendorListUI("iab")!!.getJSONObject("1").getInt("consentStatus"))
        sdk.saveCurrentConsentState()
        assertEquals(0, OTPublishersHeadlessSDK(app).getConsentStatusForGroupId("C0002"))
    }

    @Test
    fun aConsentLogWhoseWorkerDidNotRunIsSentOnTheNextStart() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        sdk.saveConsent("Banner - Allow All")
        shadowOf(Looper.getMainLooper()).idle()
        val workerId = UUID.fromString(prefs().getString("OT_CMP_SDK_LAST_WORKER_ID", null))
        assertTrue(server.posted("save-log-consent").isEmpty()) // no network for the worker

        assertEquals(1, start(OTPublishersHeadlessSDK(app)).responseCode)
        val posted = server.posted("save-log-consent")
        assertEquals(1, posted.size)
        assertEquals("Banner - Allow All", JSONObject(posted[0]).getString("interactionType"))
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(workerId).get()!!.state)
        assertNull(prefs().getString("OT_CMP_SDK_LAST_WORKER_ID", null))
        assertNull(prefs().getString("OT_CMP_SDK_LAST_WORKER_PAYLOAD", null))
    }

    @Test
    fun profileSyncParamsOfEachStartGoWithItsRequestsAndTheConsentLog() {
        val sdk = OTPublishersHeadlessSDK(app)
        ShadowLog.clear()
        start(sdk, syncParams("user-a", "token-a"))
        assertEquals(setOf("user-a"), sentHeader("OT-Identifier"))
        assertEquals(setOf("APP_DATA_AND_SYNC_PROFILE"), sentHeader("OT-Fetch-Type"))
        assertEquals(setOf("[REDACTED]"), sentHeader("OT-Sync-Profile-Auth"))

        sdk.saveConsent("Banner - Allow All")
        ShadowLog.clear()
        runConsentWorker()
        assertEquals(1, server.posted("save-log-consent").size)
        assertEquals(setOf("user-a"), sentHeader("OT-Identifier"))

        ShadowLog.clear()
        start(sdk, syncParams("user-b", "token-b"))
        assertEquals(setOf("user-b"), sentHeader("OT-Identifier"))

        // a start without sync params sends app data only, with no identifier left from before
        ShadowLog.clear()
        start(sdk)
        assertEquals(emptySet<String>(), sentHeader("OT-Identifier"))
        assertEquals(setOf("APP_DATA_ONLY"), sentHeader("OT-Fetch-Type"))
    }

    @Test
    fun anAgeRestrictedGroupCannotBeGrantedConsent() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        // the served prompts link C0003 to ages 0-15
        prefs().edit().putString("OT_AgeGate", """{"lowerBound":13,"upperBound":15}""").commit()
        sdk.updatePurposeConsent("C0003", true)
        assertEquals(0, sdk.getPurposeConsentLocal("C0003"))
        sdk.saveConsent("Banner - Allow All")
        assertEquals(0, sdk.getConsentStatusForGroupId("C0003"))
        assertEquals(1, sdk.getConsentStatusForGroupId("C0002"))

        prefs().edit().putString("OT_AgeGate", """{"lowerBound":16}""").commit()
        sdk.updatePurposeConsent("C0003", true)
        assertEquals(1, sdk.getPurposeConsentLocal("C0003"))
    }

    private fun prefs(): SharedPreferences =
        app.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)

    /** Points the SDK's proxy URLs and base URL at 127.0.0.1:[port]; null clears them. */
    private fun pointAt(port: Int?) {
        val base = port?.let { "http://127.0.0.1:$it" }
        OTCustomConfigurator.setBaseUrl(base)
        mapOf(
            OTProxyType.BannerData::class.java to "banner",
            OTProxyType.PreferenceCenterData::class.java to "preferences",
            OTProxyType.VendorData::class.java to "vendors",
            OTProxyType.LogConsent::class.java to "save-log-consent"
        ).forEach { (type, path) -> OTCustomConfigurator.setProxyDomainURLString(type, base?.let { "$it/cfw/cmp/v1/$path" }) }
    }

    /** A local port nothing listens on. */
    private fun closedPort(): Int {
        val closed = StubServer.start(0)
        return closed.port().also { closed.stop() }
    }

    private fun syncParams(identifier: String, auth: String): OTSdkParams =
        OTSdkParams.SdkParamsBuilder.newInstance().shouldCreateProfile("true").setProfileSyncParams(
            OTProfileSyncParams.OTProfileSyncParamsBuilder.newInstance().setSyncProfile("true")
                .setIdentifier(identifier).setIdentifierType("email").setSyncProfileAuth(auth).build()
        ).build()

    /** The values of header [name] in the requests sent since the log was cleared (the SDK logs each request's headers). */
    private fun sentHeader(name: String): Set<String> =
        ShadowLog.getLogs().filter { it.tag == "OTCMP_DEBUG" && it.msg.startsWith("Header: $name = ") }
            .map { it.msg.removePrefix("Header: $name = ") }.toSet()

    /** Starts [sdk] as an app does and runs the main looper until the callback answers. */
    private fun start(sdk: OTPublishersHeadlessSDK, params: OTSdkParams? = null): OTResponse {
        val result = AtomicReference<OTResponse>()
        sdk.startSDK("cdn.example", "test-app-id", "en", params, object : OTCallback {
            override fun onSuccess(response: OTResponse) = result.set(response)
            override fun onFailure(response: OTResponse) = result.set(response)
        })
        val deadline = System.nanoTime() + 30_000_000_000L
        while (result.get() == null && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNotNull("the SDK start did not answer", result.get())
        return result.get()
    }

    /** Gives the pending consent-log worker its network, which runs it here; returns its id. */
    private fun runConsentWorker(): UUID {
        shadowOf(Looper.getMainLooper()).idle()
        val id = UUID.fromString(prefs().getString("OT_CMP_SDK_LAST_WORKER_ID", null))
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }
}
