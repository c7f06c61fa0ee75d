/*
 * Checks consent-storage rules directly against the ".OT_CMP_DEFAULT_USER" preference file and the
 * default shared preferences, with no server involved. Each test first saves the stub banner data,
 * and sometimes the preference-centre data, through ConsentDataManager. It then drives
 * ConsentStateHandler, AgeGateStore or further saves and reads the stored JSON maps back. In those
 * maps 0 is off, 1 is on, 2 marks an always-active group or SDK and -1 marks a group with no
 * legitimate interest.
 */
package com.lansano.otpublishers.headless.cmp

import android.app.Application
import android.preference.PreferenceManager
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.cmp.consent.ConsentStateHandler
import com.lansano.otpublishers.headless.stubData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules of the consent storage: staging and commit, always-active groups, the age gate, cached-data upkeep. */
@RunWith(RobolectricTestRunner::class)
class ConsentStorageRulesTest {

    private lateinit var app: Application
    /**
     * This is a getter, so each read opens the preference file again for the current app.
     */
    private val prefs get() = PreferencesFactory(app, ".OT_CMP_DEFAULT_USER").preferences
    /**
     * The "{}" fallback makes a missing key read as an empty map.
     */
    private fun storedConsent() = JSONObject(prefs.getString("OT_CMP_CONSENT_STATUS_MAP", "{}")!!)

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
    }

    /**
     * The banner is read fresh from its file on each call unless a test passes an edited copy.
     */
    private fun saveBanner(banner: JSONObject = stubData("banner")) = ConsentDataManager(app).saveBannerData(banner.toString(), null, "")

    @Test
    fun stagedTogglesAreStoredOnlyOnCommitAndAlwaysActiveOnesNeverChange() {
        // The saved banner defines the known groups: C9999 is not in it and is dropped when the
        // toggles are committed.
        saveBanner()
        val handler = ConsentStateHandler(app)
        handler.updateConsentStatus("C0002", true)
        handler.updateConsentStatus("C0001", false)
        handler.updateConsentStatus("C9999", true)
        handler.updateSdkConsentStatus("S1", false)
        // Toggles are only staged: both the stored map and the handler's own map still read 0 for
        // C0002.
        assertEquals(0, storedConsent().getInt("C0002"))
        assertEquals(0, handler.consentStatusMap.getInt("C0002"))

        // Committing writes the staged toggles: C0002 becomes 1, C0001 stays 2 despite its false
        // toggle, and S1 reads 2 despite being set false.
        handler.flushPendingConsent()
        val committed = storedConsent()
        assertEquals(1, committed.getInt("C0002"))
        assertEquals(2, committed.getInt("C0001"))
        assertFalse(committed.has("C9999"))
        assertEquals(2, JSONObject(prefs.getString("OT_CMP_SDK_IDS", "{}")!!).getInt("S1"))

        // "Reject All" leaves always-active groups and SDKs as they are
        ConsentStateHandler(app).updateAllConsent(0, false, false)
        assertEquals(2, storedConsent().getInt("C0001"))
        assertEquals(0, storedConsent().getInt("C0002"))
        assertEquals(2, JSONObject(prefs.getString("OT_CMP_SDK_IDS", "{}")!!).getInt("S1"))
        // and gives no legitimate interest to a group without one (-1)
        assertEquals(-1, JSONObject(prefs.getString("OT_CMP_LI_STATUS_MAP", "{}")!!).getInt("C0002"))

        // a committed toggle is no longer staged: a later "Reject All" stands
        handler.updateSdkConsentStatus("S2", true)
        // The commit takes S2 out of the staged set, so the following updateAllConsent with 0 is
        // not overridden by it and S2 reads 0.
        handler.flushPendingConsent()
        handler.updateAllConsent(0, false, false)
        assertEquals(0, handler.getSdkConsentStatus("S2"))
    }

    @Test
    fun theAgeGateBlocksListedGroupsAndTheirChildrenOnlyForAnOverlappingRange() {
        // both answers carry the prompts: C0002 is linked to the age gate too
        val (banner, pc) = listOf(stubData("banner"), stubData("preferences")).onEach {
            // onEach changes both parsed objects in place before they are destructured, so the
            // banner and the preference-centre data both carry the extra linked group.
            it.getJSONObject("prompts").getJSONObject("ageGate").getJSONObject("linkedCategories").getJSONArray("list")
                .put(JSONObject("{\"groupId\":\"C0002\",\"ageGroups\":[{\"lowerBound\":0,\"upperBound\":15}]}"))
        }
        saveBanner(banner)
        ConsentDataManager(app).savePcData(pc.toString(), null)
        val gate = AgeGateStore(app)
        // no age range stored: nothing is restricted
        assertTrue(gate.isConsentAllowed("C0003"))

        // Saves a consent answer whose storageKeys set C0002 to 0 and carry the given range as
        // OT_AgeGate.
        fun answerWithRange(range: String) = ConsentDataManager(app).saveConsentData(
            "{\"storageKeys\":{\"OT_GroupConsents\":{\"C0002\":0},\"OT_LastConsentedDate\":\"2026-01-01T00:00:00Z\",\"OT_AgeGate\":$range}}", true
        )
        // A range of 13 to 15 overlaps the linked range of 0 to 15, so C0003 and C0005, a child of
        // C0002, are blocked, while C0001 stays allowed.
        answerWithRange("{\"lowerBound\":13,\"upperBound\":15}")
        assertFalse(AgeGateStore(app).isConsentAllowed("C0003"))
        assertFalse(AgeGateStore(app).isConsentAllowed("C0005")) // child of the restricted C0002
        assertTrue(AgeGateStore(app).isConsentAllowed("C0001"))

        // With only a lower bound of 16, the range no longer overlaps 0 to 15, so the same groups
        // are allowed again.
        answerWithRange("{\"lowerBound\":16}")
        assertTrue(AgeGateStore(app).isConsentAllowed("C0003"))
        assertTrue(AgeGateStore(app).isConsentAllowed("C0005"))
    }

    @Test
    fun aNewLocationDropsTheCachedPreferenceCenterDataUnlessItIsOfflineData() {
        saveBanner()
        ConsentDataManager(app).savePcData(stubData("preferences").toString(), null)
        // Saving an unchanged banner keeps the cached preference-centre data.
        saveBanner()
        assertTrue(ConsentDataManager(app).getPcData().length() > 0)

        val elsewhere = stubData("banner")
        // A different countryCode counts as a new location: the next save drops the cached data
        // and sets OT_CMP_PC_DATA_FETCH_REQUIRED.
        elsewhere.getJSONObject("appConfig").put("countryCode", "FR")
        saveBanner(elsewhere)
        assertEquals(0, ConsentDataManager(app).getPcData().length())
        assertTrue(prefs.getBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", false))

        ConsentDataManager(app).savePcData(stubData("preferences").toString(), null)
        // The next save changes the location back from FR, yet the cached data stays because this
        // offline-source flag is set.
        prefs.edit().putBoolean("OT_CMP_DATA_FROM_OFFLINE_SOURCE", true).commit()
        saveBanner()
        assertTrue(ConsentDataManager(app).getPcData().length() > 0)
    }

    @Test
    fun storageKeysFeedTheIabStoreByTypeAndTheConsentStoreByName() {
        val banner = stubData("banner")
        // The added keys cover a string and a boolean IAB key, a GPP additional-consent key, a
        // non-IAB key and an IAB key with a double value.
        banner.getJSONObject("storageKeys").put("IABTCF_TCString", "CO-tc").put("IABTCF_PurposeOneTreatment", true)
            .put("IABGPP_TCFEU2_AddtlConsent", "1~2").put("OT_Other", "x").put("IABTCF_Unsupported", 1.5)
        saveBanner(banner)
        @Suppress("DEPRECATION")
        val iab = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(1, iab.getInt("IABTCF_gdprApplies", -1))
        assertEquals("CO-tc", iab.getString("IABTCF_TCString", null))
        // The boolean true is stored as the int 1.
        assertEquals(1, iab.getInt("IABTCF_PurposeOneTreatment", -1))
        // Only the IAB keys of a supported type reach this store: OT_Other and the double-valued
        // IABTCF_Unsupported are both left out.
        assertFalse(iab.contains("OT_Other"))
        assertFalse(iab.contains("IABTCF_Unsupported"))
        // the consent strings the requests send are mirrored into the consent store
        assertEquals("CO-tc", prefs.getString("IABTCF_TCString", null))
        // The value of IABGPP_TCFEU2_AddtlConsent is stored under IABTCF_AddtlConsent.
        assertEquals("1~2", prefs.getString("IABTCF_AddtlConsent", null))
        // Saving the banner also records C0001 in the always-active map with the value 2.
        assertEquals(2, JSONObject(prefs.getString("OT_CMP_ALWAYS_ACTIVE_GROUPS", "{}")!!).getInt("C0001"))
    }
}
