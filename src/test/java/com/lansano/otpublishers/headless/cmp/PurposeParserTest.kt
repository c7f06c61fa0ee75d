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
        // Keyed by group id so each check finds its group whatever its position in the stored
        // list.
        val purposes = (0 until groups.length()).map { PurposeParser.parsePurposeModel(groups.getJSONObject(it)) }.associateBy { it.groupId }

        val necessary = purposes.getValue("C0001")
        assertTrue(necessary.isAlwaysActive)
        // An always-active group shows no legitimate-interest toggle and is not an IAB custom
        // purpose.
        assertFalse(necessary.isIabCustomPurpose || necessary.hasLegIntOptions)
        assertTrue(necessary.hasSdkCookies && necessary.sdkListEnabled)

        val performance = purposes.getValue("C0002")
        assertFalse(performance.isAlwaysActive)
        assertTrue(performance.hasConsentOptions && performance.hasChildren)
        // Its SDKs are its child's: the SDK-list link is on, the group has none of its own.
        assertTrue(performance.sdkListEnabled)
        assertFalse(performance.hasSdkCookies)

        val ads = purposes.getValue("C0003")
        // C0003 is the IAB group; its description type is "legal", while a bare group defaults to
        // "user_friendly".
        assertTrue(ads.isIabCustomPurpose)
        assertTrue(ads.hasConsentOptions && ads.hasLegIntOptions)
        assertTrue(ads.hasIabIllustrations)
        assertEquals("legal", ads.descriptionType)
        assertFalse(ads.sdkListEnabled)
    }

    @Test
    fun statusesAndSdkLinksDecideTheToggles() {
        // A missing status reads as 0 and shows the option; -1 hides it.
        val bare = PurposeParser.parsePurposeModel(JSONObject())
        assertTrue(bare.hasConsentOptions && bare.hasLegIntOptions)
        assertEquals("user_friendly", bare.descriptionType)
        val noToggles = PurposeParser.parsePurposeModel(JSONObject("""{"consentToggleStatus":-1,"legIntStatus":-1}"""))
        assertFalse(noToggles.hasConsentOptions || noToggles.hasLegIntOptions)

        // SDKs count for the SDK-list link only where the SDK-list link is on.
        val sdks = """[{"sdkId":"S1"}]"""
        // A group's own SDKs are still recorded when its SDK-list link is off.
        val ownWithoutLink = PurposeParser.parsePurposeModel(JSONObject("""{"firstPartyCookies":$sdks,"showSDKListLink":false}"""))
        assertTrue(ownWithoutLink.hasSdkCookies)
        assertFalse(ownWithoutLink.sdkListEnabled)
        // A missing showSDKListLink counts as off, so the child's SDKs don't turn the link on.
        val childWithoutLink = PurposeParser.parsePurposeModel(JSONObject("""{"children":[{"firstPartyCookies":$sdks}]}"""))
        assertTrue(childWithoutLink.hasChildren)
        assertFalse(childWithoutLink.sdkListEnabled)
    }
}
