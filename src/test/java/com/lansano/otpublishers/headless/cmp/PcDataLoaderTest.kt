/*
 * Checks that the TV preference-center loader answers null before any start and, once a start has
 * stored the stub server's data, returns a model whose theme colours, labels and mode flags match
 * that data. The group-scoped loader takes the model from an earlier loadPcData call and reuses
 * its theme object, so that call has to come first. The second test starts with a sync profile and
 * checks that the loader reads from that profile's store and not from the default one.
 */
package com.lansano.otpublishers.headless.cmp

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.tv.PcDataLoader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TV screens' preference-center data, loaded from what the SDK stored from the stub server. */
@RunWith(RobolectricTestRunner::class)
class PcDataLoaderTest : SdkTestSupport() {

    @Test
    fun storedPreferenceCenterDataGivesTheTvScreensTheirLooksAndLabels() {
        // Nothing has been stored before the start, so the loader gives null rather than an empty
        // model.
        assertNull(PcDataLoader.loadPcData(app))
        start(OTPublishersHeadlessSDK(app))

        val pcData = PcDataLoader.loadPcData(app)!!
        val theme = pcData.pcUiProperty!!
        assertEquals("#FFFFFF", theme.backgroundColor)
        assertEquals("#3C4043", theme.sectionDescription.textColor)
        assertEquals("#1A73C8", theme.menuProperty.focusedBackgroundColor)
        assertEquals("#FFFFFF", theme.menuProperty.focusedTextColor)
        assertEquals("Close", theme.closeButton.imageProperty.voiceOverText)
        assertEquals("#202124", theme.closeButton.color)
        assertEquals("#1A73C8", theme.buttonProperty.acceptButtonColor)
        assertEquals("#FFFFFF", theme.buttonProperty.pcButtonTextColor)
        assertEquals("Always Active", theme.alwaysActiveStatus.text)

        assertEquals("Active", pcData.statusOnLabel)
        assertEquals("Inactive", pcData.statusOffLabel)
        assertEquals("List of Partners", pcData.purposeTexts.vendorLink.linkText.text)
        assertEquals("Illustrations", pcData.illustrationsLink.linkText.text)
        assertEquals("Sub-purposes", pcData.subgroupTitle)
        assertEquals("List of SDKs", pcData.purposeTexts.sdkLink.linkText.text)
        assertEquals("Consent", pcData.purposeTexts.consentOnText)
        // No single-toggle label in the data: on/off cards, not SDK mode.
        assertFalse(pcData.hasSingleToggle())
        assertFalse(pcData.sdkMode)
        assertNull(pcData.purpose)

        // Index 1 of the stored groups is C0002, a group with children. The scoped model carries
        // it as its purpose and shares the very theme object of the model passed in, as assertSame
        // shows.
        val group = ConsentDataManager(app).getPcGroups().getJSONObject(1)
        val scoped = PcDataLoader.loadPcDataForGroup(app, group, pcData)!!
        assertEquals("C0002", scoped.purpose!!.groupId)
        assertTrue(scoped.purpose!!.hasChildren)
        assertSame(pcData.pcUiProperty, scoped.pcUiProperty)
    }

    @Test
    fun withMultiProfileOnTheLoaderReadsTheActiveProfilesData() {
        start(OTPublishersHeadlessSDK(app), syncParams("someone@mail.example", null))
        // With a sync identifier, the data goes into a preferences file named after that
        // identifier, and the default store holds no copy. A match here therefore shows that the
        // loader follows the active profile.
        val stored = prefs(".OT_CMP_USER.someone@mail.example").getString("OT_CMP_PC_DATA", null)!!
        assertFalse(prefs().contains("OT_CMP_PC_DATA"))
        assertEquals(JSONObject(stored).toString(), PcDataLoader.loadPcJson(app).toString())
        assertEquals("#FFFFFF", PcDataLoader.loadPcData(app)!!.pcUiProperty!!.backgroundColor)
    }
}
