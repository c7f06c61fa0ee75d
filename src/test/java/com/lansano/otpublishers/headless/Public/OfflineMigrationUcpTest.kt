package com.lansano.otpublishers.headless.Public

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.util.Base64
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import com.lansano.otpublishers.headless.cmp.api.NetworkRequestHandler
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.util.UUID

/** The offline data, legacy migration and UC purposes jobs, through the SDK as an app calls it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class OfflineMigrationUcpTest {

    private lateinit var app: Application
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = StubServer.start(0)
        pointAt("http://127.0.0.1:${server.port()}")
    }

    @After
    fun tearDown() {
        server.stop()
        OTCustomConfigurator.setBaseUrl(null)
        PROXIES.forEach { OTCustomConfigurator.setProxyDomainURLString(it.key, null) }
    }

    @Test
    fun offlineDataAnswersAStartWhoseFetchFails() {
        pointAt(closedUrl())
        val sdk = OTPublishersHeadlessSDK(app)
        sdk.loadOfflineData(offlinePayload())
        val response = start(sdk)
        assertEquals("OTSuccess", response.responseType)
        assertEquals(19, response.responseCode)
        assertTrue(sdk.preferenceCenterData!!.length() > 0)
        assertEquals(2, sdk.getConsentStatusForGroupId("C0001"))
    }

    @Test
    fun anIncompleteOfflinePayloadIsIgnored() {
        OTPublishersHeadlessSDK(app).loadOfflineData(JSONObject().put("bannerData", data("banner")))
        assertFalse(cmp().contains("OT_CMP_OFFLINE_DATA_PAYLOAD"))
        assertFalse(cmp().contains("OT_CMP_BANNER_DATA"))
    }

    @Test
    fun aProfileStartingWithoutDataIsSeededFromTheStoredOfflineData() {
        pointAt(closedUrl())
        OTPublishersHeadlessSDK(app).loadOfflineData(offlinePayload())
        // A second profile becomes active: its file holds no data yet
        cmp().edit().putBoolean("OT_ENABLE_MULTI_PROFILE", true).putString("OT_ACTIVE_PROFILE_ID", "p2").commit()
        val profile = app.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_USER.p2", Context.MODE_PRIVATE)
        assertFalse(profile.contains("OT_CMP_BANNER_DATA"))
        assertEquals(19, start(OTPublishersHeadlessSDK(app)).responseCode)
        assertTrue(profile.contains("OT_CMP_BANNER_DATA"))
    }

    @Test
    fun legacyConsentIsHandedOnAsTheConsentString() {
        legacy().edit()
            .putString("OTT_CONSENT_STATUS", """{"C0002":1,"C0003":0}""")
            .putString("OT_GENERAL_VENDORS", """{"V1":{"consent":"1"}}""")
            .commit()
        assertEquals(1, start(OTPublishersHeadlessSDK(app)).responseCode)
        val migrated = JSONObject(String(Base64.decode(cmp().getString("OT_CMP_OT_CONSENT_STR", ""), Base64.NO_WRAP)))
        assertEquals(1, migrated.getJSONObject("groupConsents").getInt("C0002"))
        assertEquals(1, JSONObject(migrated.getString("generalVendorConsents")).getInt("V1"))
        assertEquals("example-app-id", migrated.getString("appId"))
    }

    @Test
    fun migrationBlocksOfflineDataUntilAFetchSucceedsThenRunsNoMore() {
        legacy().edit().putString("OTT_CONSENT_STATUS", """{"C0002":1}""").commit()
        pointAt(closedUrl())
        val sdk = OTPublishersHeadlessSDK(app)
        assertEquals("OTError", start(sdk).responseType)
        assertEquals(2, cmp().getInt("OT_CMP_MIGRATION_STATUS", -1))
        sdk.loadOfflineData(offlinePayload())
        assertFalse(cmp().contains("OT_CMP_BANNER_DATA"))

        pointAt("http://127.0.0.1:${server.port()}")
        assertEquals(1, start(sdk).responseCode)
        assertEquals(5, cmp().getInt("OT_CMP_MIGRATION_STATUS", -1))
        val handedOn = cmp().getString("OT_CMP_OT_CONSENT_STR", "")
        legacy().edit().putString("OTT_CONSENT_STATUS", """{"C0002":0}""").commit()
        start(sdk)
        assertEquals(handedOn, cmp().getString("OT_CMP_OT_CONSENT_STR", ""))
    }

    @Test
    fun ucPurposesAreFetchedChangedAndLogged() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk, OTSdkParams.SdkParamsBuilder.newInstance().setUCPurposeFlowEnabled("true").build())
        // The UC purpose flow stored by the start keeps the TCF string out of the requests
        cmp().edit().putString("IABTCF_TCString", "TC").commit()
        val request = Request.Builder().url(server.url("/cfw/cmp/v1/banner")).build()
        assertNull(NetworkRequestHandler(app).buildHeaders(request, false, false).build().header("OT-Tcf-Eu2v2-Consent-String"))

        assertEquals(1, await { sdk.fetchUCPurposes(it) }.responseCode)
        val purposes = sdk.getUCPurposesDataHandler()
        assertEquals(0, purposes.getConsentStatus("P1"))
        assertEquals(0, purposes.getOptionConsentStatus("O1", "P1"))
        purposes.setConsentStatus("P1", true)
        purposes.setOptionConsentStatus("P1", "O1", true)
        purposes.saveConsent(false)
        val workerId = cmp().getString("OT_CMP_SDK_LAST_WORKER_ID", null)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(UUID.fromString(workerId))

        val posted = JSONObject(server.posted("save-log-consent").single())
        val p1 = posted.getJSONObject("consent").getJSONArray("ucPurposesStatus").getJSONObject(0)
        assertEquals("P1", p1.getString("id"))
        assertTrue(p1.getBoolean("status"))
        assertEquals("O1", p1.getJSONArray("customPreferences").getJSONObject(0).getJSONArray("options").getJSONObject(0).getString("id"))
        // The server's answer is stored: its receipt, and the logged status for a new reader
        assertNotNull(cmp().getString("OT_CMP_CONSENT_RECEIPT", null))
        assertEquals(1, sdk.getUCPurposesDataHandler().getConsentStatus("P1"))
        assertEquals(1, sdk.getUCPurposesDataHandler().getOptionConsentStatus("O1", "P1"))
    }

    private fun pointAt(base: String) {
        OTCustomConfigurator.setBaseUrl(base)
        PROXIES.forEach { OTCustomConfigurator.setProxyDomainURLString(it.key, "$base/cfw/cmp/v1/${it.value}") }
    }

    /** The address of a stopped local server: nothing answers there. */
    private fun closedUrl(): String {
        val closed = StubServer.start(0)
        val url = "http://127.0.0.1:${closed.port()}"
        closed.stop()
        return url
    }

    private fun start(sdk: OTPublishersHeadlessSDK, params: OTSdkParams? = null): OTResponse =
        await { sdk.startSDK("cdn.example", "example-app-id", "en", params, it) }

    /** Runs [call] and idles the main looper until its callback answers (at most 20 s). */
    private fun await(call: (OTCallback) -> Unit): OTResponse {
        var result: OTResponse? = null
        call(object : OTCallback {
            override fun onSuccess(response: OTResponse) { result = response }
            override fun onFailure(response: OTResponse) { result = response }
        })
        val deadline = System.nanoTime() + 20_000_000_000L
        while (result == null && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: throw AssertionError("no answer")
    }

    private fun data(name: String) = JSONObject(File("stubs/data/$name.json").readText())

    private fun offlinePayload() = JSONObject()
        .put("bannerData", data("banner")).put("preferenceCenterData", data("preferences")).put("vendorListData", data("vendors"))

    private fun cmp(): SharedPreferences =
        app.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)

    private fun legacy(): SharedPreferences =
        app.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE)

    private companion object {
        val PROXIES = mapOf(
            OTProxyType.BannerData::class.java to "banner",
            OTProxyType.PreferenceCenterData::class.java to "preferences",
            OTProxyType.VendorData::class.java to "vendors",
            OTProxyType.LogConsent::class.java to "save-log-consent"
        )
    }
}
