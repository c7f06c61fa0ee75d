/*
 * Checks the property objects CmpUiPropertyParser builds for the banner, vendor-list and SDK-list
 * screens from the data a start against the stub server stored. The @Before start stores that
 * data, and some tests then overwrite the stored banner through ConsentDataManager, so every
 * parser made afterwards reads the edited copy. As the assertions show, a parser built with 0
 * returns the light values and one built with 11 returns the dark ones.
 */
package com.lansano.otpublishers.headless.cmp

import android.view.View
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.stubData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The banner, vendor-list and SDK-list properties the screens read, parsed from the data a start stored. */
@RunWith(RobolectricTestRunner::class)
class CmpUiPropertyParserTest : SdkTestSupport() {

    /**
     * Reads and writes the stored banner, preference-centre and vendor data; it is created after
     * the start so it works on what the start saved.
     */
    private lateinit var cdm: ConsentDataManager

    @Before
    fun startSdk() {
        // start waits for the SDK's callback, so the data is stored before any parser reads it;
        // the parsers read only storage.
        start(OTPublishersHeadlessSDK(app))
        cdm = ConsentDataManager(app)
    }

    @Test
    fun bannerTextsButtonsAndLinksInLightAndDarkMode() {
        // The !! holds because the start stored banner data; parseBannerData returns null only
        // when none is stored, as the second test shows.
        val banner = CmpUiPropertyParser(0, app).parseBannerData(false)!!
        assertEquals("We value your privacy", banner.title.text)
        assertEquals("#3C4043", banner.description.textColor)
        with(banner.acceptAllButton) {
            assertEquals(listOf("Accept All", "#1A73C8", "#FFFFFF", "true"), listOf(text, backgroundColor, textColor, show))
            // buttonBorderShow: the border follows the text colour; the focus colours come from general
            assertEquals(listOf("#FFFFFF", "#1A73C8", "#FFFFFF"), listOf(borderColor, focusColor, focusTextColor))
        }
        assertEquals("Manage Preferences", banner.showPreferencesButton.text)
        assertEquals("#1A73C8", banner.showPreferencesButton.textColor)
        // The vendor-list button takes the show-preferences styling, then its own text, colours and position
        with(banner.vendorListButton) {
            assertEquals(listOf("List of IAB Vendors", "#FFFFFF", 1), listOf(text, backgroundColor, position))
        }
        assertEquals("List of Vendors", banner.links.vendorListLink.linkText.text)
        with(banner.policyLinkProperty) {
            assertEquals(listOf("https://privacy.example/policy", "true", "Privacy Policy"), listOf(url, show, computeLabel()))
        }
        assertEquals("bottom", banner.layout)
        assertEquals("#FFFFFF", banner.backgroundColor)
        // The non-general banner has no close control
        assertEquals(View.GONE, banner.closeButton.button.visibility)
        assertEquals(View.GONE, banner.closeButton.imageProperty.visibility)

        // The same stored data parsed with 11: the background and show-preferences text colour
        // come out as their dark values.
        val dark = CmpUiPropertyParser(11, app).parseBannerData(false)!!
        assertEquals("#1E1E1E", dark.backgroundColor)
        assertEquals("#8AB4F8", dark.showPreferencesButton.textColor)
        // A colour without a dark variant keeps its light value in dark mode
        assertEquals("#1A73C8", dark.acceptAllButton.backgroundColor)
    }

    @Test
    fun missingBannerPartsAndTheGeneralVendorBanner() {
        // stubData reads the file again, so this edit does not change what the server serves.
        val data = stubData("banner")
        val buttons = data.getJSONObject("bannerUIData").getJSONObject("buttons")
        buttons.remove("rejectAll")
        buttons.put("closeButton", JSONObject().put("imgcolor", "#000000").put("closeBtnVoiceOverText", "Close"))
        // This overwrites the banner data the start stored, so the parsers below read the copy
        // without rejectAll and with a closeButton.
        cdm.saveBannerData(data.toString(), null, "")

        val banner = CmpUiPropertyParser(0, app).parseBannerData(false)!!
        // With rejectAll removed, the non-general banner hides that button and reports show as
        // "false".
        assertEquals(listOf(View.GONE, "false"), listOf(banner.rejectAllButton.visibility, banner.rejectAllButton.show))
        // Only the general-vendor banner keeps a button its data lacks visible, and it has the close icon
        val general = CmpUiPropertyParser(0, app).parseBannerData(true)!!
        assertEquals(View.VISIBLE, general.rejectAllButton.visibility)
        assertEquals(View.VISIBLE, general.closeButton.imageProperty.visibility)
        assertEquals(listOf("#000000", "Close"), listOf(general.closeButton.color, general.closeButton.imageProperty.voiceOverText))

        // Stored data without bannerUIData gives a default property; no stored data gives none
        cdm.saveBannerData(JSONObject().put("appConfig", JSONObject()).toString(), null, "")
        // An object with only appConfig still parses to a non-null property, but its title text is
        // null.
        assertEquals(null, CmpUiPropertyParser(0, app).parseBannerData(false)!!.title.text)
        // commit() writes synchronously, so the next parse already finds the key gone and returns
        // null.
        prefs().edit().remove("OT_CMP_BANNER_DATA").commit()
        assertNull(CmpUiPropertyParser(0, app).parseBannerData(false))
    }

    @Test
    fun vendorListAndSdkListProperties() {
        // The preference-centre data feeds both screens below; the vendor data is stored as a
        // string and parsed here.
        val pc = cdm.getPcData()
        val vl = JSONObject(cdm.getVendorData())
        val vendorList = CmpUiPropertyParser(0, app).parseConsentPageData(pc, vl, false)
        assertEquals(listOf("#FFFFFF", "#DADCE0", "#1A73C8"), listOf(vendorList.backgroundColor, vendorList.lineBreakColor, vendorList.toggleActiveColor))
        assertEquals(listOf("Apply", "#1A73C8"), listOf(vendorList.filterApplyButton.text, vendorList.filterApplyButton.backgroundColor))
        assertEquals("Confirm My Choices", vendorList.savePreferencesButton.text)
        assertEquals(listOf("Cancel", "#202124"), listOf(vendorList.filterCloseProperty.text, vendorList.filterCloseProperty.textColor))
        assertEquals("Allow All", vendorList.allowAllConsentProperty.text)
        assertEquals(listOf("Vendors", "#202124"), listOf(vendorList.vendorsHeader.titleProperty.text, vendorList.vendorsHeader.titleProperty.textColor))
        assertEquals(listOf("Search vendors", "No vendors found"), listOf(vendorList.searchBar.placeholderText, vendorList.searchBar.noResultsText))
        assertEquals(listOf("IAB Vendors", "Filter Vendor List"), listOf(vendorList.iabVendorsTitle, vendorList.filterVendorListTitle))
        assertEquals(View.VISIBLE, vendorList.filterIcon.visibility)

        // The SDK list is parsed from the preference-centre data alone; with 11 its colours come
        // out as the dark values asserted below.
        val sdkList = CmpUiPropertyParser(11, app).parseSdkListData(pc)
        assertEquals(listOf("#1E1E1E", "#3C4043"), listOf(sdkList.backgroundColor, sdkList.lineBreakColor))
        assertEquals(listOf("#E8EAED", "#E8EAED"), listOf(sdkList.backButtonColor, sdkList.itemTextProperty.textColor))
        assertEquals(listOf("Allow All", "List of SDKs", "Apply"), listOf(sdkList.allowAllConsentProperty.text, sdkList.sdkListText, sdkList.filterApplyButton.text))
        assertEquals(listOf("Search", "#303134"), listOf(sdkList.searchBar.placeholderText, sdkList.searchBar.backgroundColor))
        // The three accessibility labels are gathered inside with() so they are compared as one
        // list.
        assertEquals(listOf("Filter", "Selected", "Not selected"), with(sdkList.filterAccessibility) { listOf(filterAriaLabel, selectedAriaLabel, unselectedAriaLabel) })
    }
}
