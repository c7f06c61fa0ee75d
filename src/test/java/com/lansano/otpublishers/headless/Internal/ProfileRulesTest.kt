/*
 * Each test works on the preference files directly. file opens a file by name through
 * PreferencesFactory, cmp and legacy are the default user's two files, and saveBanner feeds stub
 * banner data through ConsentDataManager. Tests seed flags such as OT_ENABLE_MULTI_PROFILE and
 * OT_ACTIVE_PROFILE_ID, call a helper, then read back which file changed.
 */
package com.lansano.otpublishers.headless.Internal

import android.app.Application
import android.content.SharedPreferences
import com.lansano.otpublishers.headless.Internal.Helper.GroupConsentHelper
import com.lansano.otpublishers.headless.Internal.Helper.UserPreferenceSelector
import com.lansano.otpublishers.headless.Internal.Network.ProfilePreferenceMigrator
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.authenticatedconsent.AuthenticatedConsentManager
import com.lansano.otpublishers.headless.Public.DataModel.OTProfileSyncParams
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.consent.ConsentStateHandler
import com.lansano.otpublishers.headless.stubData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules of profiles and group consent: which file is written, when the banner is forced, vendor propagation, sync states. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {

    private lateinit var app: Application
    private fun file(name: String): SharedPreferences = PreferencesFactory(app, name).preferences
    /**
     * These are computed on each read because app is set only in setUp, and a stored value would
     * touch it too early.
     */
    private val cmp get() = file(".OT_CMP_DEFAULT_USER")
    private val legacy get() = file("OTT_DEFAULT_USER")
    private fun saveBanner(banner: JSONObject = stubData("banner")) = ConsentDataManager(app).saveBannerData(banner.toString(), null, "")

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun withMultiProfileOnTheActiveProfilesOwnFileIsWrittenAndRead() {
        saveBanner()
        // Multi-profile is still off here, so the interaction type goes to the legacy default-user
        // file.
        UserPreferenceSelector(app).saveInteractionType("BANNER_ALLOW_ALL")
        assertEquals("BANNER_ALLOW_ALL", legacy.getString("INTERACTION_TYPE", null))

        // This turns multi-profile on with p1 active in both default files. The status map written
        // to the default cmp file must not be what p1 reads.
        cmp.edit().putBoolean("OT_ENABLE_MULTI_PROFILE", true).putString("OT_ACTIVE_PROFILE_ID", "p1")
            .putString("OT_CMP_CONSENT_STATUS_MAP", "{\"C0002\":1}").commit()
        legacy.edit().putString("OT_ACTIVE_PROFILE_ID", "p1").commit()
        val profile = file(".OT_CMP_USER.p1")
        // The value -1 shows the read goes to p1's empty file and ignores the C0002 value left in
        // the default file.
        assertEquals(-1, ConsentStateHandler(app).consentStatusMap.optInt("C0002", -1))
        saveBanner()
        // Saving the banner seeds p1's file with C0002 at 0, while the default file keeps its 1.
        assertEquals(0, JSONObject(profile.getString("OT_CMP_CONSENT_STATUS_MAP", "{}")!!).getInt("C0002"))
        assertEquals("{\"C0002\":1}", cmp.getString("OT_CMP_CONSENT_STATUS_MAP", null))
        assertEquals(0, ConsentStateHandler(app).consentStatusMap.getInt("C0002"))
        UserPreferenceSelector(app).saveInteractionType("PC_CONFIRM")
        // Once a profile is active, interaction types follow it: p1 gets PC_CONFIRM and the legacy
        // file keeps the earlier value.
        assertEquals("PC_CONFIRM", profile.getString("INTERACTION_TYPE", null))
        assertEquals("BANNER_ALLOW_ALL", legacy.getString("INTERACTION_TYPE", null))
    }

    @Test
    fun theBannerIsForcedUnlessIdentifiedReceiptsOrASyncedIdentifiedProfileAllowOtherwise() {
        val migrator = ProfilePreferenceMigrator(app)
        val noSync = OTSdkParams.SdkParamsBuilder.newInstance().build()
        // Requests a consent profile with identifier type 2, which the later case sets against the
        // anonymous type 1.
        legacy.edit().putString("OTT_CREATE_CONSENT_PROFILE_STRING", "true").putInt("OTT_DATA_SUBJECT_IDENTIFIER_TYPE", 2).commit()
        saveBanner() // the server allows no identified receipts
        assertTrue(migrator.shouldShowBanner(noSync, legacy))

        val sync = OTSdkParams.SdkParamsBuilder.newInstance().setProfileSyncParams(
            OTProfileSyncParams.OTProfileSyncParamsBuilder.newInstance().setSyncProfile("true").setSyncProfileAuth("token").build()
        ).build()
        // Sync with an auth token lifts the forced banner, even though the server still allows no
        // identified receipts.
        assertFalse(migrator.shouldShowBanner(sync, legacy))

        val banner = stubData("banner")
        banner.getJSONObject("appConfig").getJSONObject("consentIntegrationData").put("IdentifiedReceiptsAllowed", true)
        saveBanner(banner)
        // Allowing identified receipts in the stored banner lifts it without sync params as well.
        assertFalse(migrator.shouldShowBanner(noSync, legacy))
        // an anonymous subject (identifier type 1) still gets the banner
        legacy.edit().putInt("OTT_DATA_SUBJECT_IDENTIFIER_TYPE", 1).commit()
        assertTrue(migrator.shouldShowBanner(noSync, legacy))
        assertTrue(migrator.shouldShowBanner(sync, legacy))

        // with multi-profile on, each check first hands the default user's data on to the active profile
        cmp.edit().putBoolean("OT_ENABLE_MULTI_PROFILE", true).commit()
        legacy.edit().putString("OT_ACTIVE_PROFILE_ID", "p1").putString("OTT_CONSENT_STATUS", "{\"C0002\":1}").commit()
        // The result is ignored; the call runs only for its side effect of copying
        // OTT_CONSENT_STATUS into p1's file.
        migrator.shouldShowBanner(noSync, legacy)
        assertEquals("{\"C0002\":1}", file(".OT_CMP_USER.p1").getString("OTT_CONSENT_STATUS", null))
    }

    @Test
    fun aCategoryToggleReachesItsGeneralVendorsOnlyWhenEveryLinkedCategoryAllows() {
        saveBanner()
        ConsentDataManager(app).savePcData(stubData("preferences").toString(), null)
        ConsentDataManager(app).saveVendorData(stubData("vendors").toString(), null)
        val sdk = OTPublishersHeadlessSDK(app)
        val helper = GroupConsentHelper(app)
        fun v1() = sdk.getVendorListUI("general")!!.getJSONObject("V1").getInt("consentStatus")

        sdk.updateVendorConsent("general", "V1", true)
        // Switching C0002 off clears V1, even though V1 was just given consent directly.
        helper.updateGeneralVendorConsentForCategory(sdk, "C0002", false)
        assertEquals(0, v1())
        // C0002 itself has no consent yet: switching it on does not switch V1 on
        helper.updateGeneralVendorConsentForCategory(sdk, "C0002", true)
        assertEquals(0, v1())
        sdk.updatePurposeConsent("C0002", true)
        // Only after C0002 itself holds consent does the same call switch V1 on.
        helper.updateGeneralVendorConsentForCategory(sdk, "C0002", true)
        assertEquals(1, v1())
    }

    @Test
    fun theAuthenticatedConsentStateFollowsTheIncomingIdentifier() {
        // The default cmp file and profile A's own file hold different consent strings, so each
        // assert shows which one a state uses.
        cmp.edit().putString("OT_ACTIVE_PROFILE_ID", "A").putString("OT_CMP_OT_CONSENT_STR", "cs-now")
            .putString("OT_CMP_LAST_CONSENTED_DATE", "2026-02-01T00:00:00Z").commit()
        file(".OT_CMP_USER.A").edit().putString("OT_CMP_OT_CONSENT_STR", "cs-A")
            .putString("OT_CMP_LAST_CONSENTED_DATE", "2026-01-01T00:00:00Z").commit()
        // Every call requests a profile and sync; only the identifier and the auth token vary.
        fun params(id: String, auth: String?) = OTSdkParams.SdkParamsBuilder.newInstance().shouldCreateProfile("true").setProfileSyncParams(
            OTProfileSyncParams.OTProfileSyncParamsBuilder.newInstance().setSyncProfile("true").setSyncProfileAuth(auth).setIdentifier(id).build()
        ).build()
        val manager = AuthenticatedConsentManager(app)

        // "1": another identifier, the previous profile consented without sync: its consent is handed on
        manager.saveAuthenticatedConsentConfiguration(params("B", "token"))
        // The handed-on consent is read from A's own file, not from the default file's cs-now.
        assertEquals("cs-A", manager.getPreviousConsentIfNeeded(null)?.otConsentStr)
        assertNull(manager.getAuthenticatedConsent())

        // "2": the same identifier (any case) now with sync auth: the current consent is sent
        manager.saveAuthenticatedConsentConfiguration(params("a", "token"))
        // The identifier a matches the stored active profile A despite the case difference, so the
        // default file's current consent is returned.
        assertEquals("cs-now", manager.getAuthenticatedConsent()?.otConsentStr)

        // "0": no sync auth given, or the previous profile synced already
        manager.saveAuthenticatedConsentConfiguration(params("B", null))
        assertNull(manager.getAuthenticatedConsent())
        assertNull(manager.getPreviousConsentIfNeeded(null))
        // A stored previous auth token marks the previous profile as synced. Even an identifier
        // change with a token then hands nothing on.
        cmp.edit().putString("OTT_PROFILE_SYNC_PROFILE_AUTH", "old").commit()
        manager.saveAuthenticatedConsentConfiguration(params("B", "token"))
        assertNull(manager.getPreviousConsentIfNeeded(null))
    }
}
