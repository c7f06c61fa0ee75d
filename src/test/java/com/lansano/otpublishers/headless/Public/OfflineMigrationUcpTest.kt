/*
 * Each test seeds the stub server or stored preferences, starts the SDK through SdkTestSupport's
 * start and await, and reads back responses, stored keys or posted bodies. offlinePayload builds
 * the three-part data that loadOfflineData accepts. pointAt(closedUrl()) makes fetches fail, so a
 * served start (code 1) can be told apart from one answered from offline data (code 19).
 */
package com.lansano.otpublishers.headless.Public

import android.util.Base64
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.api.NetworkRequestHandler
import com.lansano.otpublishers.headless.stubData
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The offline data, legacy migration and UC purposes jobs, through the SDK as an app calls it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class OfflineMigrationUcpTest : SdkTestSupport() {

    @Test
    fun offlineDataAnswersAStartWhoseFetchFails() {
        pointAt(closedUrl())
        val sdk = OTPublishersHeadlessSDK(app)
        sdk.loadOfflineData(offlinePayload())
        val response = start(sdk)
        assertEquals("OTSuccess", response.responseType)
        // OTSuccess with code 19 marks a start served from the loaded offline data after the fetch
        // failed. The group status read next comes from that payload.
        assertEquals(19, response.responseCode)
        assertTrue(sdk.preferenceCenterData!!.length() > 0)
        assertEquals(2, sdk.getConsentStatusForGroupId("C0001"))
    }

    @Test
    fun anIncompleteOfflinePayloadIsIgnored() {
        // Banner data alone is not a full payload, so neither the payload nor its banner part is
        // kept.
        OTPublishersHeadlessSDK(app).loadOfflineData(JSONObject().put("bannerData", stubData("banner")))
        assertFalse(prefs().contains("OT_CMP_OFFLINE_DATA_PAYLOAD"))
        assertFalse(prefs().contains("OT_CMP_BANNER_DATA"))
    }

    @Test
    fun aProfileStartingWithoutDataIsSeededFromTheStoredOfflineData() {
        pointAt(closedUrl())
        OTPublishersHeadlessSDK(app).loadOfflineData(offlinePayload())
        // A second profile becomes active: its file holds no data yet
        prefs().edit().putBoolean("OT_ENABLE_MULTI_PROFILE", true).putString("OT_ACTIVE_PROFILE_ID", "p2").commit()
        val profile = prefs(".OT_CMP_USER.p2")
        assertFalse(profile.contains("OT_CMP_BANNER_DATA"))
        // With p2 active, the start finds no data in p2's file and fills it from the offline
        // payload stored earlier.
        assertEquals(19, start(OTPublishersHeadlessSDK(app)).responseCode)
        assertTrue(profile.contains("OT_CMP_BANNER_DATA"))
    }

    @Test
    fun legacyConsentIsHandedOnAsTheConsentString() {
        prefs("OTT_DEFAULT_USER").edit()
            .putString("OTT_CONSENT_STATUS", """{"C0002":1,"C0003":0}""")
            .putString("OT_GENERAL_VENDORS", """{"V1":{"consent":"1"}}""")
            .commit()
        assertEquals(1, start(OTPublishersHeadlessSDK(app)).responseCode)
        // The consent string is stored as Base64 without line wraps. Decoded, it is JSON whose
        // generalVendorConsents is itself a JSON string, hence the second parse. The legacy string
        // "1" comes back as the integer 1.
        val migrated = JSONObject(String(Base64.decode(prefs().getString("OT_CMP_OT_CONSENT_STR", ""), Base64.NO_WRAP)))
        assertEquals(1, migrated.getJSONObject("groupConsents").getInt("C0002"))
        assertEquals(1, JSONObject(migrated.getString("generalVendorConsents")).getInt("V1"))
        assertEquals(APP_ID, migrated.getString("appId"))
    }

    @Test
    fun migrationBlocksOfflineDataUntilAFetchSucceedsThenRunsNoMore() {
        prefs("OTT_DEFAULT_USER").edit().putString("OTT_CONSENT_STATUS", """{"C0002":1}""").commit()
        pointAt(closedUrl())
        val sdk = OTPublishersHeadlessSDK(app)
        // With legacy consent pending and no server, the start fails outright instead of falling
        // back, and the migration status stays at 2. While that holds, loadOfflineData stores
        // nothing.
        assertEquals("OTError", start(sdk).responseType)
        assertEquals(2, prefs().getInt("OT_CMP_MIGRATION_STATUS", -1))
        sdk.loadOfflineData(offlinePayload())
        assertFalse(prefs().contains("OT_CMP_BANNER_DATA"))

        pointAt(serverUrl)
        assertEquals(1, start(sdk).responseCode)
        // A successful fetch moves the status to 5, and the consent string handed on at that point
        // is kept.
        assertEquals(5, prefs().getInt("OT_CMP_MIGRATION_STATUS", -1))
        val handedOn = prefs().getString("OT_CMP_OT_CONSENT_STR", "")
        prefs("OTT_DEFAULT_USER").edit().putString("OTT_CONSENT_STATUS", """{"C0002":0}""").commit()
        start(sdk)
        // Changing legacy consent afterwards has no effect: a further start leaves the handed-on
        // string as it was.
        assertEquals(handedOn, prefs().getString("OT_CMP_OT_CONSENT_STR", ""))
    }

    @Test
    fun ucPurposesAreFetchedChangedAndLogged() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk, OTSdkParams.SdkParamsBuilder.newInstance().setUCPurposeFlowEnabled("true").build())
        // The UC purpose flow stored by the start keeps the TCF string out of the requests
        prefs().edit().putString("IABTCF_TCString", "TC").commit()
        val request = Request.Builder().url(server.url("/cfw/cmp/v1/banner")).build()
        // buildHeaders is called directly on a banner request to show that the stored TCF string
        // is left out once the UC purpose flow is on.
        assertNull(NetworkRequestHandler(app).buildHeaders(request, false, false).build().header("OT-Tcf-Eu2v2-Consent-String"))

        assertEquals(1, await { sdk.fetchUCPurposes(it) }.responseCode)
        val purposes = sdk.getUCPurposesDataHandler()
        assertEquals(0, purposes.getConsentStatus("P1"))
        // Note the argument order: getOptionConsentStatus takes the option then the purpose, while
        // setOptionConsentStatus takes the purpose then the option.
        assertEquals(0, purposes.getOptionConsentStatus("O1", "P1"))
        purposes.setConsentStatus("P1", true)
        purposes.setOptionConsentStatus("P1", "O1", true)
        // Nothing is posted until runConsentWorker runs the consent-log job, so the posted body
        // exists only after that call.
        purposes.saveConsent(false)
        runConsentWorker()

        val posted = JSONObject(server.posted("save-log-consent").single())
        // The body nests each purpose under consent.ucPurposesStatus, with a boolean status and
        // customPreferences that each hold an options array.
        val p1 = posted.getJSONObject("consent").getJSONArray("ucPurposesStatus").getJSONObject(0)
        assertEquals("P1", p1.getString("id"))
        assertTrue(p1.getBoolean("status"))
        assertEquals("O1", p1.getJSONArray("customPreferences").getJSONObject(0).getJSONArray("options").getJSONObject(0).getString("id"))
        // The server's answer is stored: its receipt, and the logged status for a new reader
        assertNotNull(prefs().getString("OT_CMP_CONSENT_RECEIPT", null))
        // A new handler reads 1, which shows the logged status was stored and not just kept in the
        // old handler.
        assertEquals(1, sdk.getUCPurposesDataHandler().getConsentStatus("P1"))
        assertEquals(1, sdk.getUCPurposesDataHandler().getOptionConsentStatus("O1", "P1"))

        // a later change of one option leaves the other as it was: only the changed one is logged
        val again = sdk.getUCPurposesDataHandler()
        again.setOptionConsentStatus("P1", "O2", true)
        again.saveConsent(false)
        runConsentWorker()
        val options = JSONObject(server.posted("save-log-consent").last()).getJSONObject("consent").getJSONArray("ucPurposesStatus")
            .getJSONObject(0).getJSONArray("customPreferences").getJSONObject(0).getJSONArray("options")
        assertEquals("O2", options.getJSONObject(0).getString("id"))
        assertEquals(1, options.length())
        assertEquals(1, sdk.getUCPurposesDataHandler().getOptionConsentStatus("O1", "P1"))
    }

    @Test
    fun aConsentAnswerBroadcastsTheUsersOwnOptionChoices() {
        assertEquals(1, await { OTPublishersHeadlessSDK(app).fetchUCPurposes(it) }.responseCode)
        ConsentDataManager(app).saveConsentApiResponse("""{"storageKeys":{"OT_UCPConsents":{"P1":{"consentStatus":0,"userConsentStatus":1,
            "options":{"O1":0,"O2":0},"userConsentOptions":{"O1":1,"O2":0}}}}}""")
        // last picks the newest broadcast whose action is the purpose id P1, and throws if none
        // was sent.
        val broadcast = shadowOf(app).broadcastIntents.last { it.action == "P1" }
        // The extra carries userConsentStatus 1, not consentStatus 0. The custom preferences carry
        // userConsentOptions under the key CP1.
        assertEquals(1, broadcast.getIntExtra("OT_CONSENT_STATUS", -1))
        assertEquals(1, JSONObject(broadcast.getStringExtra("OT_CUSTOM_PREFERENCES")!!).getJSONObject("CP1").getInt("O1"))
    }

    private fun offlinePayload() = JSONObject()
        .put("bannerData", stubData("banner")).put("preferenceCenterData", stubData("preferences")).put("vendorListData", stubData("vendors"))
}
