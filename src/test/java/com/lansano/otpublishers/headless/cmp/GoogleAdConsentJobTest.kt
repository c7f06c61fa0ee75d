package com.lansano.otpublishers.headless.cmp

import android.content.pm.PackageInfo
import android.os.Looper
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.SdkTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowAdvertisingIdClient

/** The Google-ad consent log of a start, with the advertising-ID service's stand-in answering the limit-ad-tracking state. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAdvertisingIdClient::class])
class GoogleAdConsentJobTest : SdkTestSupport() {

    /** The stub server serves a copy of its data with googleAd.general.enableConsent on; the other jobs' data stays as it is. */
    @Before
    fun serveGoogleAdConsentOn() = serveChangedData("banner", "preferences") {
        it.getJSONObject("prompts").getJSONObject("googleAd").getJSONObject("general").put("enableConsent", true)
    }

    @Test
    fun startLogsTheLimitAdTrackingStateWhenItChanges() {
        // Without AD_ID granted the job logs nothing, as the second test shows, so the permission
        // is granted before the first start.
        holdAdIdPermission()
        ShadowAdvertisingIdClient.set("ad-id-1", false)
        start(OTPublishersHeadlessSDK(app))
        runConsentWorker()
        assertEquals(listOf("Google Ads - Confirm"), loggedInteractions())

        // A second start with the same limit-ad-tracking state queues no worker and logs nothing
        // new.
        start(OTPublishersHeadlessSDK(app))
        assertNothingPending()
        assertEquals(1, loggedInteractions().size)

        // Turning limit-ad-tracking on is a change, so the next start queues a worker that logs an
        // opt-out.
        ShadowAdvertisingIdClient.set("ad-id-1", true)
        start(OTPublishersHeadlessSDK(app))
        runConsentWorker()
        assertEquals(listOf("Google Ads - Confirm", "Google Ads - OptOut"), loggedInteractions())
    }

    @Test
    fun withoutTheAdIdPermissionNothingIsLogged() {
        ShadowAdvertisingIdClient.set("ad-id-1", true)
        start(OTPublishersHeadlessSDK(app))
        assertNothingPending()
        assertTrue(loggedInteractions().isEmpty())
    }

    /** The app holds AD_ID as its manifest gives it (the AARs' manifests, which declare it, are not merged here). */
    private fun holdAdIdPermission() {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // requestedPermissions may be null, hence orEmpty. The granted flag is appended at the
        // same index as the permission, and a null flags array stays null.
        info.requestedPermissions = info.requestedPermissions.orEmpty().toList().plus("com.google.android.gms.permission.AD_ID").toTypedArray()
        info.requestedPermissionsFlags = info.requestedPermissionsFlags?.plus(PackageInfo.REQUESTED_PERMISSION_GRANTED)
    }

    private fun assertNothingPending() {
        // Idling the main looper runs whatever the start posted before the check that no worker id
        // was stored.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(prefs().getString("OT_CMP_SDK_LAST_WORKER_ID", null))
    }
}
