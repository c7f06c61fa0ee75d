package com.lansano.otpublishers.headless.cmp

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.SdkTestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The purpose model the purpose detail reads, from the groups the SDK stored from the stub server. */
@RunWith(RobolectricTestRunner::class)
class PurposeParserTest : SdkTestSupport() {

    @Test
    fun storedGroupsGiveThePurposeDetailItsCards() {
        start(OTPublishersHeadlessSDK(app))
        val groups = ConsentDataManager(app).getPcGroups()
        val purposes = (0 until groups.length()).map { PurposeParser.parsePurposeModel(groups.getJSONObject(it)) }.associateBy { it.groupId }

        val necessary = purposes.getValue("C0001")
        assertTrue(necessary.isAlwaysActive())
        assertFalse(necessary.isIabGroup() || necessary.hasLegIntToggle)
        assertTrue(necessary.hasSdks && necessary.sdkListEnabled)

        val performance = purposes.getValue("C0002")
        assertFalse(performance.isAlwaysActive())
        assertTrue(performance.hasConsentToggle && performance.hasSubgroups())
        // Its SDKs are its child's: the SDK-list link is on, the group has none of its own.
        assertTrue(performance.sdkListEnabled)
        assertFalse(performance.hasSdks)

        val ads = purposes.getValue("C0003")
        assertTrue(ads.isIabGroup() && ads.showsToggleCards)
        assertTrue(ads.hasConsentToggle && ads.hasLegIntToggle)
        assertTrue(ads.hasPolicyLinks())
        assertEquals("legal", ads.descriptionType)
        assertFalse(ads.sdkListEnabled)
    }

    @Test
    fun statusesAndSdkLinksDecideTheToggles() {
        // A missing status reads as 0 and shows the option; -1 hides it.
        val bare = PurposeParser.parsePurposeModel(JSONObject())
        assertTrue(bare.hasConsentToggle && bare.hasLegIntToggle)
        assertEquals("user_friendly", bare.descriptionType)
        val noToggles = PurposeParser.parsePurposeModel(JSONObject("""{"consentToggleStatus":-1,"legIntStatus":-1}"""))
        assertFalse(noToggles.hasConsentToggle || noToggles.hasLegIntToggle)

        // SDKs count for the SDK-list link only where the SDK-list link is on.
        val sdks = """[{"sdkId":"S1"}]"""
        val ownWithoutLink = PurposeParser.parsePurposeModel(JSONObject("""{"firstPartyCookies":$sdks,"showSDKListLink":false}"""))
        assertTrue(ownWithoutLink.hasSdks)
        assertFalse(ownWithoutLink.sdkListEnabled)
        val childWithoutLink = PurposeParser.parsePurposeModel(JSONObject("""{"children":[{"firstPartyCookies":$sdks}]}"""))
        assertTrue(childWithoutLink.hasSubgroups())
        assertFalse(childWithoutLink.sdkListEnabled)
    }
}
