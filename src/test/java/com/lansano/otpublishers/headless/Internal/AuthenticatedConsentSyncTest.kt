package com.lansano.otpublishers.headless.Internal

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lansano.otpublishers.headless.Internal.Helper.UserPreferenceSelector
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProfileSyncParams
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

/** Authenticated-consent sync as an app reaches it: starts for identified users through the SDK, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AuthenticatedConsentSyncTest {

    private lateinit var app: Application
    private lateinit var server: StubServer
    private fun file(name: String): SharedPreferences = PreferencesFactory(app, name).get()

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
        pointAt(null)
    }

    @Test
    fun anUnsyncedProfilesConsentIsSyncedForTheNextIdentifiedUserAndThatProfileDeleted() {
        val sdk = OTPublishersHeadlessSDK(app)
        val guestConsent = consentAs(sdk, "guest")

        ShadowLog.clear()
        start(sdk, params("user-a", "token-a"))
        assertEquals(listOf("Banner - Allow All", "SYNC_PROFILE"), interactions())
        assertTrue(sentHeader("OT-Consent-String").contains(guestConsent))
        assertEquals("user-a", file(".OT_CMP_DEFAULT_USER").getString("OT_ACTIVE_PROFILE_ID", null))
        assertEquals("guest", file(".OT_CMP_DEFAULT_USER").getString("OT_MULTI_PROFILE_DELETE_ID", null))
        assertTrue(file(".OT_CMP_USER.guest").all.isEmpty())
        assertTrue(file(".OT_CMP_USER.user-a").contains("OT_CMP_BANNER_DATA"))
        assertEquals("0", state())
    }

    @Test
    fun theSameIdentifierBackWithSyncAuthSyncsItsOwnConsentAndKeepsTheProfile() {
        val sdk = OTPublishersHeadlessSDK(app)
        val guestConsent = consentAs(sdk, "guest")

        ShadowLog.clear()
        start(sdk, params("guest", "token"))
        assertEquals(listOf("Banner - Allow All", "SYNC_PROFILE"), interactions())
        assertTrue(sentHeader("OT-Consent-String").contains(guestConsent))
        assertNull(file(".OT_CMP_DEFAULT_USER").getString("OT_MULTI_PROFILE_DELETE_ID", null))
        assertTrue(file(".OT_CMP_USER.guest").contains("OT_CMP_BANNER_DATA"))
        assertEquals("0", state())
    }

    /** Starts [sdk] for [identifier] without sync auth, gives consent and lets it be logged; returns the stored consent string. */
    private fun consentAs(sdk: OTPublishersHeadlessSDK, identifier: String): String {
        start(sdk, params(identifier, null))
        sdk.saveConsent("Banner - Allow All")
        shadowOf(Looper.getMainLooper()).idle()
        val id = UUID.fromString(file(".OT_CMP_DEFAULT_USER").getString("OT_CMP_SDK_LAST_WORKER_ID", null))
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        shadowOf(Looper.getMainLooper()).idle()
        return file(".OT_CMP_USER.$identifier").getString("OT_CMP_OT_CONSENT_STR", null)!!
    }

    private fun params(identifier: String, auth: String?): OTSdkParams =
        OTSdkParams.SdkParamsBuilder.newInstance().shouldCreateProfile("true").setProfileSyncParams(
            OTProfileSyncParams.OTProfileSyncParamsBuilder.newInstance().setSyncProfile((auth != null).toString())
                .setIdentifier(identifier).setIdentifierType("email").setSyncProfileAuth(auth).build()
        ).build()

    private fun state() = UserPreferenceSelector(app).preferences.getString("OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION", null)

    private fun interactions() = server.posted("save-log-consent").map { JSONObject(it).getString("interactionType") }

    /** The values of header [name] in the requests sent since the log was cleared. */
    private fun sentHeader(name: String): Set<String> =
        ShadowLog.getLogs().filter { it.tag == "OTCMP_DEBUG" && it.msg.startsWith("Header: $name = ") }
            .map { it.msg.removePrefix("Header: $name = ") }.toSet()

    private fun pointAt(base: String?) {
        OTCustomConfigurator.setBaseUrl(base)
        mapOf(
            OTProxyType.BannerData::class.java to "banner",
            OTProxyType.PreferenceCenterData::class.java to "preferences",
            OTProxyType.VendorData::class.java to "vendors",
            OTProxyType.LogConsent::class.java to "save-log-consent"
        ).forEach { (type, path) -> OTCustomConfigurator.setProxyDomainURLString(type, base?.let { "$it/cfw/cmp/v1/$path" }) }
    }

    /** Starts [sdk] as an app does and runs the main looper until the callback answers. */
    private fun start(sdk: OTPublishersHeadlessSDK, params: OTSdkParams) {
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
        assertEquals(1, result.get().responseCode)
    }
}
