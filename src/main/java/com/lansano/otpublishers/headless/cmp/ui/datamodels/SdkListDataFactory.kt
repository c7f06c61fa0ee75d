/*
 * Builds one SDKListData by combining the SDK list UI property, the optional button property and
 * values read from the pcData JSON. Colors taken from the UI property are passed to
 * DataConfigUtils.getColor together with a matching pcData color and two literal colors. Text and
 * search bar settings come from UiPropertyFactory's static methods. The factory's only method,
 * toSdkListData, reads all of these inputs each time it is called.
 */
package com.lansano.otpublishers.headless.cmp.ui.datamodels

import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ui.extensions.booleanValue
import com.lansano.otpublishers.headless.cmp.ui.extensions.stringValue
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.DataConfigUtils
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.UiPropertyFactory
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorListProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.SdkListProperty
import org.json.JSONObject

internal class SdkListDataFactory(
    val pcData: JSONObject,
    val otDataConfigUtils: DataConfigUtils,
    val otSdkListUIProperty: SdkListProperty,
    val buttonProperty: VendorListProperty?,
    // Not stored: the property factory is used through its static methods.
    vlDataConfig: UiPropertyFactory,
    val pcUiProperty: PcUiProperty?
) {
    /**
     * Each value below is resolved independently, and the results are then passed in constructor
     * order to SDKListData.
     */
    fun toSdkListData(): SDKListData {
        // The global flag forces the description on; otherwise the PC data decides.
        val showSdkDescription = CmpConfig.showSdkDescription ||
                booleanValue("PCShowCookieDescription", pcData)

        // The color is resolved only when the UI property value is non-empty. A null or empty
        // backButtonColor yields null and getColor is never called.
        val backButtonColor = otSdkListUIProperty.backButtonColor
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                otDataConfigUtils.getColor(it, pcData.stringValue("PcTextColor", ""), "#696969", "#FFFFFF")
            }
        // The PC fallback key differs per color: background uses PcBackgroundColor, the filter-on
        // color uses PcButtonColor, and the back button and filter-off colors use PcTextColor.
        val backgroundColor = otSdkListUIProperty.backgroundColor
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                otDataConfigUtils.getColor(
                    it,
                    pcData.stringValue("PcBackgroundColor", ""),
                    "#696969",
                    "#FFFFFF"
                )
            }

        val filterOnColor = otSdkListUIProperty.filterOnColor
            ?.takeIf { it.isNotEmpty() }
            ?.let { otDataConfigUtils.getColor(it, pcData.stringValue("PcButtonColor", ""), "#6CC04A", "#80BE5A") }
        // The filter-off color is read from the UI property's filterColor field.
        val filterOffColor = otSdkListUIProperty.filterColor
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                otDataConfigUtils.getColor(it, pcData.stringValue("PcTextColor", ""), "#696969", "#FFFFFF")
            }

        // Unlike the colors above, the divider never ends up null: a null or empty lineBreakColor
        // falls back to the literal default.
        val dividerColor = otSdkListUIProperty.lineBreakColor
            ?.takeUnless { StringUtils.isNullOrEmpty(it) }
            ?: "#E8E8E8"

        // All three toggle colors are null when no button property was supplied.
        val toggleThumbColorOn = buttonProperty?.toggleActiveColor
        val toggleThumbColorOff = buttonProperty?.toggleInactiveColor
        val toggleTrackColor = buttonProperty?.toggleTrackColor

        // A missing BConsentText key gives an empty label, not null.
        val consentLabel = pcData.stringValue("BConsentText", "")
        val summaryTitle = UiPropertyFactory.getTextProperty(
            pcData,
            otSdkListUIProperty.summaryTitle,
            "Name",
            true
        )
        val summaryDescription = UiPropertyFactory.getTextProperty(
            pcData,
            otSdkListUIProperty.summaryDescription,
            "Description",
            true
        )
        // The search bar receives the raw UI-property background color, not the getColor-resolved
        // backgroundColor computed above.
        val searchBarProperty =
            UiPropertyFactory.getSearchBarProperty(
                otSdkListUIProperty.searchBar,
                otSdkListUIProperty.backgroundColor
            )
        // The last argument is false here, while the summary title and description pass true.
        val allowAllToggleTextProperty =
            UiPropertyFactory.getTextProperty(
                pcData,
                otSdkListUIProperty.allowAllConsentProperty,
                "PCenterAllowAllConsentText",
                false
            )
        // The arguments are positional and several share the type String?, so reordering them
        // would still compile but would put colors into the wrong fields.
        return SDKListData(
            showSdkDescription,
            backButtonColor,
            backgroundColor,
            filterOnColor,
            filterOffColor, dividerColor,
            toggleThumbColorOn, toggleThumbColorOff, toggleTrackColor,
            consentLabel, summaryTitle, summaryDescription, searchBarProperty,
            allowAllToggleTextProperty, otSdkListUIProperty, pcUiProperty
        )
    }
}
