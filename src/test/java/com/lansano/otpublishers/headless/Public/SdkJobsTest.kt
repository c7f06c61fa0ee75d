/*
 * Every test builds an OTPublishersHeadlessSDK on the Robolectric app and drives it through
 * SdkTestSupport. start fetches banner, preference and vendor data from the stub server, while
 * failWith and pointAt make those fetches fail. runConsentWorker runs the consent-log job, and
 * server.posted and sentHeader show what went out. Reads through a fresh SDK instance check what
 * was stored, not what one instance holds in memory.
 */
package com.lansano.otpublishers.headless.Public

import android.os.Looper
import android.preference.PreferenceManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lansano.otpublishers.headless.SdkTestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.UUID

/** The SDK's jobs as an app runs them through [OTPublishersHeadlessSDK], against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SdkJobsTest : SdkTestSupport() {

    @Test
    fun startStoresTheServerDataAndAnswersSuccess() {
        val sdk = OTPublishersHeadlessSDK(app)
        val response = start(sdk)
        assertEquals("OTSuccess", response.responseType)
        assertEquals(1, response.responseCode)
        // Banner data is stored as a JSON string, and its appConfig.countryCode comes from the
        // stub answer.
        assertEquals("DE", JSONObject(prefs().getString("OT_CMP_BANNER_DATA", "{}")!!).getJSONObject("appConfig").getString("countryCode"))
        assertTrue(sdk.preferenceCenterData!!.has("pcUIData"))
        assertEquals("Sample Ad Exchange", sdk.getVendorListUI("iab")!!.getJSONObject("1").getString("name"))
    }

    @Test
    fun startFailsWhenNothingIsCachedAndTheServerIsUnreachableOrAnswersAnError() {
        pointAt(closedUrl())
        val unreachable = start(OTPublishersHeadlessSDK(app))
        assertEquals("OTError", unreachable.responseType)
        assertEquals(3, unreachable.responseCode)

        pointAt(serverUrl)
        listOf("banner", "preferences", "vendors").forEach { server.failWith(it, 500) }
        val error = start(OTPublishersHeadlessSDK(app))
        assertEquals("OTError", error.responseType)
        // A 500 on all three fetches gives the same OTError 3 as no server at all, and the banner
        // key stays empty or absent.
        assertEquals(3, error.responseCode)
        assertTrue(prefs().getString("OT_CMP_BANNER_DATA", "").isNullOrEmpty())
    }

    @Test
    fun startFallsBackToCachedDataWhenTheServerLaterFails() {
        assertEquals(1, start(OTPublishersHeadlessSDK(app)).responseCode)

        listOf("banner", "preferences", "vendors").forEach { server.failWith(it, 503) }
        val error = start(OTPublishersHeadlessSDK(app))
        assertEquals("OTSuccess", error.responseType)
        // With cached data, a 503 still answers OTSuccess, but with code 19 instead of 1.
        assertEquals(19, error.responseCode)

        pointAt(closedUrl())
        val sdk = OTPublishersHeadlessSDK(app)
        val unreachable = start(sdk)
        // A closed server after a cached start also answers 19, even on a new instance.
        assertEquals(19, unreachable.responseCode)
        // the cached consent stays readable
        assertEquals(2, sdk.getConsentStatusForGroupId("C0001"))
    }

    @Test
    fun consentReadsMatchTheServedData() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        assertEquals(2, sdk.getConsentStatusForGroupId("C0001"))
        // Reads return 2 for an always-active group, 0 or 1 for a stored choice, and -1 for an id
        // the data does not hold.
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"))
        assertEquals(-1, sdk.getConsentStatusForGroupId("C9999"))
        assertEquals(0, sdk.getPurposeConsentLocal("C0005"))
        assertEquals(1, sdk.getPurposeLegitInterestLocal("C0003"))
        // C0001 reads -1 for legitimate interest, although its consent reads 2.
        assertEquals(-1, sdk.getPurposeLegitInterestLocal("C0001"))
    }

    @Test
    fun savedConsentIsLoggedByTheWorkerAndTheAnswerIsStored() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val bannerReceipt = prefs().getString("OT_CMP_CONSENT_RECEIPT", "")
        sdk.updatePurposeConsent("C0002", true)
        sdk.updatePurposeConsent("C0001", false) // always active: not staged
        // Update calls only stage a change: the local read shows 1, while the stored group status
        // stays 0 until saveConsent.
        assertEquals(1, sdk.getPurposeConsentLocal("C0002"))
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"))
        assertEquals(2, sdk.getPurposeConsentLocal("C0001"))

        sdk.updateSDKConsentStatus("S2", false) // as stored: no change
        sdk.updateSDKConsentStatus("S3", true)

        sdk.saveConsent("Preference Center - Confirm")
        assertEquals(1, sdk.getConsentStatusForGroupId("C0002"))
        // the app is told of the SDK consent that changed only
        @Suppress("DEPRECATION")
        val appPrefs = PreferenceManager.getDefaultSharedPreferences(app)
        // S3 must have been written as 1, since its default here is -1. S2 reads 0, which holds
        // whether it was left out or written as 0.
        assertEquals(listOf(0, 1), listOf(appPrefs.getInt("S2", 0), appPrefs.getInt("S3", -1)))
        // The log is sent only when this call runs the worker; the returned id is checked against
        // WorkManager below.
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
        // The receipt must differ from the one stored by the start, which shows the worker's
        // answer replaced it.
        assertNotEquals(bannerReceipt, prefs().getString("OT_CMP_CONSENT_RECEIPT", ""))
        assertFalse(prefs().getString("OT_CMP_LAST_CONSENTED_DATE", "").isNullOrEmpty())
        assertNull(prefs().getString("OT_CMP_SDK_LAST_WORKER_ID", null))
        // A fresh SDK reads the saved 1, so the value came from storage.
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
        // Reset restores every staged kind: consent, legitimate interest and vendor consent.
        assertEquals(1, sdk.getPurposeLegitInterestLocal("C0003"))
        assertEquals(0, sdk.getVendorListUI("iab")!!.getJSONObject("1").getInt("consentStatus"))
        sdk.saveCurrentConsentState()
        // Saving after a reset stores the served values, so a fresh SDK still reads 0.
        assertEquals(0, OTPublishersHeadlessSDK(app).getConsentStatusForGroupId("C0002"))
    }

    @Test
    fun allowAllAndRejectAllGiveAndWithholdEveryVendorsConsent() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        // each vendor's consent of the three lists, read back by a fresh SDK from what the save stored
        fun vendorConsents() = listOf("iab", "google", "general").flatMap { type ->
            OTPublishersHeadlessSDK(app).getVendorListUI(type)!!.let { vendors ->
                vendors.keys().asSequence().map { vendors.getJSONObject(it).getInt("consentStatus") }.toList()
            }
        }
        assertEquals(0, sdk.getVendorListUI("iab")!!.getJSONObject("1").getInt("consentStatus"))
        sdk.saveConsent("VendorList - Allow All")
        assertEquals(listOf(1, 1, 1, 1, 1), vendorConsents())
        sdk.saveConsent("VendorList - Reject All")
        assertEquals(listOf(0, 0, 0, 0, 0), vendorConsents())
    }

    @Test
    fun aConsentLogWhoseWorkerDidNotRunIsSentOnTheNextStart() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        sdk.saveConsent("Banner - Allow All")
        // Idling the main looper lets the save finish and record its worker id, while no log is
        // posted.
        shadowOf(Looper.getMainLooper()).idle()
        val workerId = UUID.fromString(prefs().getString("OT_CMP_SDK_LAST_WORKER_ID", null))
        assertTrue(server.posted("save-log-consent").isEmpty()) // no network for the worker

        // a resend the server fails keeps the log for the next one
        server.failWith("save-log-consent", 503)
        // This start's resend gets a 503 and is still counted in posted, which is why two posts
        // are expected below.
        start(OTPublishersHeadlessSDK(app))
        server.failWith("save-log-consent", 0)
        assertEquals(1, start(OTPublishersHeadlessSDK(app)).responseCode)
        val posted = server.posted("save-log-consent")
        assertEquals(2, posted.size)
        assertEquals("Banner - Allow All", JSONObject(posted[1]).getString("interactionType"))
        // After a resend succeeds, the pending worker is cancelled and both its id and payload are
        // cleared, so the log is not sent twice.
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
        // The auth token goes out as a header, but only [REDACTED] shows in what sentHeader reads.
        assertEquals(setOf("[REDACTED]"), sentHeader("OT-Sync-Profile-Auth"))

        sdk.saveConsent("Banner - Allow All")
        ShadowLog.clear()
        runConsentWorker()
        assertEquals(1, server.posted("save-log-consent").size)
        // The worker's log request carries the identifier of the start it followed.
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
        // A lower bound of 16 with no upper bound lies above 15, so the same update now stages 1.
        sdk.updatePurposeConsent("C0003", true)
        assertEquals(1, sdk.getPurposeConsentLocal("C0003"))
    }
}
