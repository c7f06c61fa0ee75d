package com.lansano.otpublishers.headless.cmp

import android.view.View
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.stubData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The preference-center and vendor-detail properties parsed from what the SDK stored from the stub server. */
@RunWith(RobolectricTestRunner::class)
class PcDataParserTest : SdkTestSupport() {

    @Test
    fun storedDataGivesThePreferenceCenterAndVendorDetailsTheirProperties() {
        // Vendor details come only from stored data, so before a start the parser answers null.
        assertNull(PcDataParser(0, app).parseVendorDetailData())
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)

        // Mode 0 takes the light colours, and false keeps the IAB label on the vendor-list link.
        val pc = PcDataParser(0, app).parsePcData(sdk.preferenceCenterData!!, false).pcUiProperty!!
        assertEquals("Privacy Preference Center", pc.summaryTitle.text)
        assertEquals("Manage Consent Preferences", pc.purposesTitle.text)
        assertEquals("#FFFFFF", pc.backgroundColor)
        assertEquals("#DADCE0", pc.lineBreakColor)
        assertEquals("Allow All", pc.acceptAllButton.text)
        assertEquals("Confirm My Choices", pc.confirmMyChoiceButton.text)
        assertEquals("https://app.example/privacy", pc.policyLink.url)
        assertEquals("Privacy Policy", pc.policyLink.linkText.text)
        assertEquals("List of IAB Vendors", pc.vendorListLink.linkText.text)
        assertEquals("List of SDKs", pc.sdkListLinkProperty.linkText.text)
        // No close text in the data: the icon shows, with its colour and voice-over text.
        assertEquals(View.VISIBLE, pc.closeButton.imageProperty.visibility)
        assertEquals(View.GONE, pc.closeButton.button.visibility)
        assertEquals("Close", pc.closeButton.imageProperty.voiceOverText)

        // A fresh parser reads the vendor details from what the start stored, not from the object
        // passed to parsePcData.
        val links = PcDataParser(0, app).parseVendorDetailData()!!
        assertEquals("Privacy Notice", links.policyLinkText)
        assertEquals("Privacy Notice", links.policyLinkText)
        assertEquals("Legitimate Interest Claim", links.legIntClaimLink)
        val details = links.vendorDetail!!
        assertEquals("Consent", details.consentTitleProperty.text)
        assertEquals("#3C4043", details.textProperty.textColor)
        // What the vendor data lacks comes from the preference center.
        assertEquals("#FFFFFF", details.backgroundColor)
        assertEquals("#202124", details.backButtonProperty.color)
    }

    @Test
    fun modeListTypeAndCloseTextChooseTheValues() {
        val data = stubData("preferences")
        // Adding a close text to the data switches the close button from the icon to a text
        // button.
        data.getJSONObject("pcUIData").getJSONObject("buttons").getJSONObject("closeButton").put("text", "Close")

        // Dark mode (11) takes the "Dark" colours; the general-vendors list its non-IAB link label.
        val dark = PcDataParser(11, app).parsePcData(data, true).pcUiProperty!!
        assertEquals("#1E1E1E", dark.backgroundColor)
        assertEquals("#E8EAED", dark.closeButton.color)
        assertEquals("List of Vendors", dark.vendorListLink.linkText.text)
        // A close text shows the text button instead of the icon.
        assertTrue(dark.closeButton.showAsText)
        assertEquals(View.VISIBLE, dark.closeButton.button.visibility)
        assertEquals(View.GONE, dark.closeButton.imageProperty.visibility)

        // Without pcUIData there is an empty property, not none.
        assertNull(PcDataParser(0, app).parsePcData(JSONObject(), false).pcUiProperty!!.backgroundColor)
    }
}
