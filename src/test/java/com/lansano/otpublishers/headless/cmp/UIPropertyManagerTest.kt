/*
 * Checks how the property manager builds each screen's properties from the data a start stored,
 * merged with the app's UX theme, which is kept as UIConfig inside OTT_UX_PARAMS_JSON in the
 * app-configuration preferences. Each case writes a theme through the helper and only then creates
 * a new manager, so the assertions see the theme present at that call. Non-empty theme values
 * replace payload values, empty ones fall back to the payload, and values the theme leaves out
 * stay as the payload has them. The global CmpConfig.applyOverrides flag decides whether some
 * theme switches, such as the logo, take effect.
 */
package com.lansano.otpublishers.headless.cmp

import android.content.Context
import android.view.View
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.UIPropertyManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screens' properties from the app's theme merged with the data a start stored: theme values win where non-empty. */
@RunWith(RobolectricTestRunner::class)
class UIPropertyManagerTest : SdkTestSupport() {

    /**
     * The stored preference-center and vendor data, read fresh after each start in startSdk and
     * passed to every getter.
     */
    private lateinit var pc: JSONObject
    private lateinit var vl: JSONObject

    @Before
    fun startSdk() {
        start(OTPublishersHeadlessSDK(app))
        val cdm = ConsentDataManager(app)
        pc = cdm.getPcData()
        // getVendorData gives a string, which is parsed here because the vendor-list getter takes
        // a JSON object.
        vl = JSONObject(cdm.getVendorData())
    }

    /** Stores the app's UX parameters with [uiConfig] as its theme, as the app-configuration store holds them. */
    private fun theme(uiConfig: String) {
        // Each call replaces the whole stored UX parameters, so a later theme keeps nothing from
        // an earlier one. commit finishes the write before returning, so a manager created right
        // after reads this theme.
        app.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOT_SDK_APP_CONFIGURATION", Context.MODE_PRIVATE)
            .edit().putString("OTT_UX_PARAMS_JSON", JSONObject().put("UIConfig", JSONObject(uiConfig)).toString()).commit()
    }

    @Test
    fun vendorListFromPayloadAloneAndMergedWithTheTheme() {
        // With mode 11 and no theme, the payload alone gives the dark background #1E1E1E and the
        // labels Apply and Vendors.
        val payloadOnly = UIPropertyManager(app).getVendorListProperty(11, pc, vl)!!
        assertEquals(listOf("#1E1E1E", "Apply", "Vendors"), listOf(payloadOnly.backgroundColor, payloadOnly.filterApplyButton.text, payloadOnly.vendorsHeader.titleProperty.text))

        // pageHeader sits beside vendorListTheme rather than inside it, yet it still styles the
        // vendor list's header. The lineBreakColor is deliberately empty to exercise the fallback.
        theme("""{"vendorListTheme": {"backgroundColor": "#000000", "lineBreakColor": "", "title": {"textColor": "#00FF00"},
                  "buttons": {"applyFilter": {"textColor": "#FF0000"}, "backButtonColor": "#123456"}},
                  "pageHeader": {"textColor": "#0000FF"}}""")
        val merged = UIPropertyManager(app).getVendorListProperty(11, pc, vl)!!
        assertEquals("#000000", merged.backgroundColor)
        // An empty theme value falls back to the payload's (dark) one
        assertEquals("#3C4043", merged.lineBreakColor)
        assertEquals(listOf("Apply", "#FF0000"), listOf(merged.filterApplyButton.text, merged.filterApplyButton.textColor))
        assertEquals("#00FF00", merged.titleTextProperty.textColor)
        assertEquals("#123456", merged.backButton.color)
        // The page header's colour reaches the vendors header, while the header text stays the
        // payload's.
        assertEquals(listOf("Vendors", "#0000FF"), listOf(merged.vendorsHeader.titleProperty.text, merged.vendorsHeader.titleProperty.textColor))

        // A page header alone still styles the vendor list
        theme("""{"pageHeader": {"textColor": "#0000FF"}}""")
        val headerOnly = UIPropertyManager(app).getVendorListProperty(0, pc, vl)!!
        // In mode 0 with only a page header in the theme, the background stays the payload's light
        // #FFFFFF.
        assertEquals(listOf("#FFFFFF", "#0000FF"), listOf(headerOnly.backgroundColor, headerOnly.vendorsHeader.titleProperty.textColor))
    }

    @Test
    fun sdkListMergedWithTheThemeBorrowsTheAllowAllStyleOfTheVendorListTheme() {
        theme("""{"sdkListTheme": {"backgroundColor": "#000000", "summary": {"title": {"textColor": "#00FF00"}},
                  "filterList": {"buttons": {"backButtonColor": "#123456", "applyFilter": {"backgroundColor": "#FF0000"}}}},
                  "vendorListTheme": {"allowAllToggleText": {"textColor": "#ABCDEF"}}}""")
        // The SDK-list getter takes no vendor data. The line-break colour stays the payload's
        // because the theme omits it, and the back-button colour is read from the theme's
        // filterList buttons.
        val sdkList = UIPropertyManager(app).getSdkListProperty(0, pc)!!
        assertEquals(listOf("#000000", "#DADCE0", "#123456"), listOf(sdkList.backgroundColor, sdkList.lineBreakColor, sdkList.backButtonColor))
        assertEquals("#00FF00", sdkList.summaryTitle.textColor)
        // While an sdkListTheme is present, the allow-all text colour is borrowed from
        // vendorListTheme, and the text itself stays the payload's.
        assertEquals(listOf("Allow All", "#ABCDEF"), listOf(sdkList.allowAllConsentProperty.text, sdkList.allowAllConsentProperty.textColor))
        assertEquals(listOf("Apply", "#FF0000"), listOf(sdkList.filterApplyButton.text, sdkList.filterApplyButton.backgroundColor))

        theme("""{"vendorListTheme": {"allowAllToggleText": {"textColor": "#ABCDEF"}}}""")
        // Without an sdkListTheme nothing is borrowed, and the payload's #202124 remains.
        assertEquals("#202124", UIPropertyManager(app).getSdkListProperty(0, pc)!!.allowAllConsentProperty.textColor)
    }

    @Test
    fun preferenceCenterFromPayloadAloneAndMergedWithTheTheme() {
        // With no theme stored, the payload alone decides, including a visible close icon.
        val payloadOnly = UIPropertyManager(app).getPreferenceCenterData(0, app, pc).pcUiProperty!!
        assertEquals(listOf("#FFFFFF", "Privacy Preference Center"), listOf(payloadOnly.backgroundColor, payloadOnly.summaryTitle.text))
        assertEquals(listOf("Allow All", "Confirm My Choices"), listOf(payloadOnly.acceptAllButton.text, payloadOnly.confirmMyChoiceButton.text))
        assertEquals(View.VISIBLE, payloadOnly.closeButton.imageProperty.visibility)

        // Without a preference-center theme, the theme's link colour still recolours the policy link
        theme("""{"textDecoration": {"textColor": "#FF00FF", "showUnderline": true}}""")
        // The theme-level textDecoration colour is applied to the policy link even when no
        // preferenceCenterTheme exists.
        assertEquals("#FF00FF", UIPropertyManager(app).getPreferenceCenterData(0, app, pc).pcUiProperty!!.policyLink.linkTextColor)

        // An empty background must fall back to the payload's #FFFFFF. A close-button text
        // switches the close button to text and hides the icon, and closeButtonColor colours it.
        theme("""{"preferenceCenterTheme": {"backgroundColor": "", "showLogoOnPC": true, "summary": {"title": {"textColor": "#010101"}},
                  "buttons": {"closeButtonColor": "#030303", "closeButton": {"text": "Close"}, "acceptAll": {"backgroundColor": "#020202"}}}}""")
        val merged = UIPropertyManager(app).getPreferenceCenterData(0, app, pc).pcUiProperty!!
        assertEquals("#FFFFFF", merged.backgroundColor)
        assertEquals(listOf("Privacy Preference Center", "#010101"), listOf(merged.summaryTitle.text, merged.summaryTitle.textColor))
        // The theme replaces only the accept-all background, while its text and text colour stay
        // as the payload has them.
        assertEquals(listOf("Allow All", "#020202", "#FFFFFF"), with(merged.acceptAllButton) { listOf(text, backgroundColor, textColor) })
        with(merged.closeButton) {
            assertEquals(listOf(true, "Close", View.VISIBLE, View.GONE), listOf(showAsText, button.text, button.visibility, imageProperty.visibility))
            assertEquals("#030303", color)
        }
        // The overrides show the logo as the theme asks; without them the payload's visibility stays
        assertEquals(View.VISIBLE, merged.logoProperty.visibility)
        // applyOverrides is global. With it off, the payload's GONE logo stays despite
        // showLogoOnPC, and the finally block restores it so that a failed assertion cannot leave
        // it off for later tests.
        CmpConfig.applyOverrides = false
        try {
            assertEquals(View.GONE, UIPropertyManager(app).getPreferenceCenterData(0, app, pc).pcUiProperty!!.logoProperty.visibility)
        } finally {
            CmpConfig.applyOverrides = true
        }
    }

    @Test
    fun vendorDetailsFromTheStoredDataWithTheThemeOverIt() {
        // Without a theme, the vendor-detail text colour is the stored light value.
        assertEquals("#3C4043", UIPropertyManager(app).getVendorDetailData(0, app)!!.vendorDetail!!.textProperty.textColor)
        theme("""{"vendorDetailTheme": {"backgroundColor": "#000000", "consentTitle": {"textColor": "#00FF00"}}}""")
        val details = UIPropertyManager(app).getVendorDetailData(11, app)!!.vendorDetail!!
        // The theme's background and consent-title colour win. The text colour, which the theme
        // does not set, takes mode 11's payload value #E8EAED.
        assertEquals(listOf("#000000", "#E8EAED"), listOf(details.backgroundColor, details.textProperty.textColor))
        assertEquals(listOf("Consent", "#00FF00"), listOf(details.consentTitleProperty.text, details.consentTitleProperty.textColor))
    }
}
