/*
 * Runs the SDK end to end to show how consent given without sync auth is carried into an
 * authenticated start. consentAs starts a profile, saves Allow All and runs the worker. A second
 * start with sync params is then checked through the logged interactions, the consent-string
 * header and the profile files. The two tests differ only in whether the second identifier matches
 * the first.
 */
package com.lansano.otpublishers.headless.Internal

import com.lansano.otpublishers.headless.Internal.Helper.UserPreferenceSelector
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.SdkTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Authenticated-consent sync as an app reaches it: starts for identified users through the SDK, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AuthenticatedConsentSyncTest : SdkTestSupport() {

    @Test
    fun anUnsyncedProfilesConsentIsSyncedForTheNextIdentifiedUserAndThatProfileDeleted() {
        val sdk = OTPublishersHeadlessSDK(app)
        val guestConsent = consentAs(sdk, "guest")

        // Cleared so the interaction and header checks below see only the authenticated start, not
        // the start and log made inside consentAs.
        ShadowLog.clear()
        assertEquals(1, start(sdk, syncParams("user-a", "token-a")).responseCode)
        assertEquals(listOf("Banner - Allow All", "SYNC_PROFILE"), loggedInteractions())
        assertTrue(sentHeader("OT-Consent-String").contains(guestConsent))
        assertEquals("user-a", prefs().getString("OT_ACTIVE_PROFILE_ID", null))
        // A different identifier makes user-a the active profile and marks guest for deletion.
        // Guest's file is emptied, while user-a's file gains banner data.
        assertEquals("guest", prefs().getString("OT_MULTI_PROFILE_DELETE_ID", null))
        assertTrue(prefs(".OT_CMP_USER.guest").all.isEmpty())
        assertTrue(prefs(".OT_CMP_USER.user-a").contains("OT_CMP_BANNER_DATA"))
        assertEquals("0", state())
    }

    @Test
    fun theSameIdentifierBackWithSyncAuthSyncsItsOwnConsentAndKeepsTheProfile() {
        val sdk = OTPublishersHeadlessSDK(app)
        val guestConsent = consentAs(sdk, "guest")

        ShadowLog.clear()
        assertEquals(1, start(sdk, syncParams("guest", "token")).responseCode)
        assertEquals(listOf("Banner - Allow All", "SYNC_PROFILE"), loggedInteractions())
        assertTrue(sentHeader("OT-Consent-String").contains(guestConsent))
        // With the same identifier nothing is marked for deletion, and guest's own file keeps its
        // data.
        assertNull(prefs().getString("OT_MULTI_PROFILE_DELETE_ID", null))
        assertTrue(prefs(".OT_CMP_USER.guest").contains("OT_CMP_BANNER_DATA"))
        assertEquals("0", state())
    }

    /** Starts [sdk] for [identifier] without sync auth, gives consent and lets it be logged; returns the stored consent string. */
    private fun consentAs(sdk: OTPublishersHeadlessSDK, identifier: String): String {
        // A null sync auth makes this an unsynced start, whose consent the authenticated start
        // later picks up.
        assertEquals(1, start(sdk, syncParams(identifier, null)).responseCode)
        sdk.saveConsent("Banner - Allow All")
        runConsentWorker()
        return prefs(".OT_CMP_USER.$identifier").getString("OT_CMP_OT_CONSENT_STR", null)!!
    }

    private fun state() = UserPreferenceSelector(app).preferences.getString("OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION", null)
}
