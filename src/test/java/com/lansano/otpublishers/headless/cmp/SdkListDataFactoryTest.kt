/*
 * Builds the SDK list's screen model the way the SDK list builds it, from preference-center data,
 * an SDK-list property, an optional vendor-list property and the global description flag, and
 * checks which values come from which source. The first test uses the stored data and properties
 * built by the property manager. The second feeds a bare payload and an empty property to show
 * which values stay null, which take built-in defaults, and how the global flag and an existing
 * property text beat the payload.
 */
package com.lansano.otpublishers.headless.cmp

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.datamodels.SdkListDataFactory
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.DataConfigUtils
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.UiPropertyFactory
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.SdkListProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.UIPropertyManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK list's screen model, built as the SDK list builds it from what the SDK stored from the stub server. */
@RunWith(RobolectricTestRunner::class)
class SdkListDataFactoryTest : SdkTestSupport() {

    /**
     * CmpConfig.showSdkDescription is global state, and the second test sets it to true. Resetting
     * it after each test keeps the forced value away from later tests.
     */
    @After
    fun resetFlag() {
        CmpConfig.showSdkDescription = false
    }

    @Test
    fun storedDataGivesTheSdkListItsModel() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val pcData = sdk.preferenceCenterData!!
        val manager = UIPropertyManager(app)
        val data = SdkListDataFactory(
            pcData, DataConfigUtils(app, 0), manager.getSdkListProperty(0, pcData)!!,
            manager.getVendorListProperty(0, pcData, JSONObject()), UiPropertyFactory, null
        ).toSdkListData()

        assertTrue(data.showSdkDescription)
        assertEquals("Consent", data.consentLabel)
        assertEquals("#FFFFFF", data.backgroundColor)
        assertEquals("#DADCE0", data.dividerColor)
        assertEquals("#1A73C8", data.filterOnColor)
        assertEquals("#202124", data.backButtonColor)
        assertEquals("#1A73C8", data.toggleThumbColorOn)
        assertEquals("#9AA0A6", data.toggleThumbColorOff)
        assertEquals("Allow All", data.allowAllToggleTextProperty.text)
    }

    @Test
    fun missingValuesStayEmptyOrTakeTheDefaults() {
        val pcData = JSONObject("""{"PCShowCookieDescription":false,"PCenterAllowAllConsentText":"Allow every SDK"}""")
        // With an empty SdkListProperty and no vendor-list property, colours read from the
        // properties stay null. The divider colour falls back to #E8E8E8 and the consent label to
        // an empty string.
        val bare = SdkListDataFactory(pcData, DataConfigUtils(app, 0), SdkListProperty(), null, UiPropertyFactory, null).toSdkListData()
        assertFalse(bare.showSdkDescription)
        assertNull(bare.backgroundColor)
        assertNull(bare.toggleThumbColorOn)
        assertEquals("#E8E8E8", bare.dividerColor)
        assertEquals("", bare.consentLabel)
        // The data's allow-all text fills in only where the list property has none.
        assertEquals("Allow every SDK", bare.allowAllToggleTextProperty.text)

        // The global flag overrides the payload's PCShowCookieDescription of false. An allow-all
        // text already set on the list property is kept in place of the payload's "Allow every
        // SDK".
        CmpConfig.showSdkDescription = true
        val property = SdkListProperty().apply { allowAllConsentProperty.text = "Allow All" }
        val forced = SdkListDataFactory(pcData, DataConfigUtils(app, 0), property, null, UiPropertyFactory, null).toSdkListData()
        assertTrue(forced.showSdkDescription)
        assertEquals("Allow All", forced.allowAllToggleTextProperty.text)
    }
}
