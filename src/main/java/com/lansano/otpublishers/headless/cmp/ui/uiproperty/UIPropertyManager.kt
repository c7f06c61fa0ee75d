/*
 * Builds the styling models for the consent screens: preference centre, vendor list, vendor
 * detail, SDK list and the age-gate permission prompt. Each getter pulls one named block from the
 * theme JSON that ThemeParser exposes and copies only the keys that are present into a fresh
 * property object. It then parses the payload side with a parser built from mode and a context,
 * and combines the two through the static ThemeMerger functions. For plain colour strings the
 * theme value wins unless it is empty. The two-argument constructor leaves configProvider and
 * appConfigStore null, so getPermissionConsentProperty works only on an instance made with the
 * one-argument constructor.
 */
package com.lansano.otpublishers.headless.cmp.ui.uiproperty

import android.content.Context
import android.util.Log
import android.view.View
import com.lansano.otpublishers.headless.Internal.Helper.ErrorLogHelper
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.CmpUiPropertyParser
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.PcDataParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.ConsentLinks
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no cached results: every getter re-reads the theme JSON and re-parses its payload on each
 * call, so repeated calls build new objects.
 */
class UIPropertyManager {

    /**
     * The theme source for every getter; getJsonUiPropertyObject and getVendorDetailData read
     * theme blocks from it, and getTextDecoration delegates to it.
     */
    @JvmField
    val themeParser: ThemeParser

    @JvmField
    val themeMerger: ThemeMerger

    /**
     * Set only by the one-argument constructor; getPermissionConsentProperty takes its context to
     * build UxConfig and ConsentDataManager.
     */
    @JvmField
    var configProvider: ConfigProvider? = null

    /**
     * Set only by the one-argument constructor; its context is used to open the shared preferences
     * that hold the stored UX params.
     */
    @JvmField
    var appConfigStore: AppConfigStore? = null

    /**
     * Non-null after either constructor; getVendorListProperty and getSdkListProperty pass it on
     * with !!, so setting it to null afterwards makes those calls throw.
     */
    @JvmField
    var context: Context? = null

    /**
     * Full setup; this is the constructor that getPermissionConsentProperty needs, because it
     * dereferences configProvider and appConfigStore with !!.
     */
    constructor(context: Context) {
        this.context = context
        themeParser = ThemeParser(context)
        themeMerger = ThemeMerger()
        configProvider = ConfigProvider(context)
        appConfigStore = AppConfigStore(context)
    }

    // Only the context, the theme parser and merger are set up by this constructor.
    constructor(mode: Int, context: Context) {
        this.context = context
        themeParser = ThemeParser(context)
        themeMerger = ThemeMerger()
    }

    /**
     * May return null when the theme defines no text decoration; callers pass the result straight
     * to ThemeMerger or test it for null.
     */
    fun getTextDecoration(): TextDecorationProperty? {
        return themeParser.getTextDecoration()
    }

    /**
     * Returns the PcData parsed from jsonObject with its pcUiProperty replaced. There are three
     * cases: no preferenceCenterTheme block, where the payload properties are used, sometimes with
     * the theme link colour applied; a theme block but no payload properties, where the theme
     * properties are returned unmerged; and both, where the theme is merged field by field over
     * the payload.
     */
    fun getPreferenceCenterData(mode: Int, context: Context?, jsonObject: JSONObject): PcData {
        var pcUIProperties: PcUiProperty? = null
        // Null when there is no theme JSON or it lacks this key; only that case skips the whole
        // parsing block below.
        val pcThemeObj = getJsonUiPropertyObject("preferenceCenterTheme")

        if (pcThemeObj != null) {
            pcUIProperties = PcUiProperty()
            if (pcThemeObj.has("backgroundColor"))
                pcUIProperties.backgroundColor = pcThemeObj.getString("backgroundColor")

            if (pcThemeObj.has("lineBreakColor"))
                pcUIProperties.lineBreakColor = pcThemeObj.getString("lineBreakColor")

            if (pcThemeObj.has("toggleThumbColorOn"))
                pcUIProperties.toggleThumbColorOn = pcThemeObj.getString("toggleThumbColorOn")

            if (pcThemeObj.has("toggleThumbColorOff"))
                pcUIProperties.toggleThumbColorOff = pcThemeObj.getString("toggleThumbColorOff")

            if (pcThemeObj.has("toggleTrackColor"))
                pcUIProperties.toggleTrackColor = pcThemeObj.getString("toggleTrackColor")

            if (pcThemeObj.has("rightChevronColor"))
                pcUIProperties.rightChevronColor = pcThemeObj.getString("rightChevronColor")

            // optBoolean gives false when the value can't be read as a boolean, so showLogo is
            // stored as the string "false" in that case and "true" only for a true value.
            if (pcThemeObj.has("showLogoOnPC")) {
                pcUIProperties.logoProperty =
                    LogoProperty().apply {
                        showLogo = java.lang.String.valueOf(pcThemeObj.optBoolean("showLogoOnPC"))
                    }
            }

            if (pcThemeObj.has("summary")) {
                // The single summary title style feeds four text properties, and the description
                // feeds two, so these screens share one look unless the payload merge below
                // changes them; each target gets its own parseText call.
                val summary = pcThemeObj.getJSONObject("summary")
                if (summary.has("title")) {
                    val titleObj = summary.getJSONObject("title")
                    pcUIProperties.summaryTitle = ThemeParser.parseText(titleObj)
                    pcUIProperties.sectionTitle = ThemeParser.parseText(titleObj)
                    pcUIProperties.detailTitle = ThemeParser.parseText(titleObj)
                    pcUIProperties.headerTitle = ThemeParser.parseText(titleObj)
                }
                if (summary.has("description")) {
                    val descriptionObj = summary.getJSONObject("description")
                    pcUIProperties.summaryDescription = ThemeParser.parseText(descriptionObj)
                    pcUIProperties.sectionDescription = ThemeParser.parseText(descriptionObj)
                }
            }

            if (pcThemeObj.has("purposesTitle")) {
                val purposeTitleObj = pcThemeObj.getJSONObject("purposesTitle")
                pcUIProperties.purposesTitle = ThemeParser.parseText(purposeTitleObj)
                pcUIProperties.purposeItemTitle = ThemeParser.parseText(purposeTitleObj)
            }

            if (pcThemeObj.has("purposesAlwaysActiveStatus"))
                pcUIProperties.alwaysActiveStatus =
                    ThemeParser.parseText(pcThemeObj.getJSONObject("purposesAlwaysActiveStatus"))

            if (pcThemeObj.has("buttons")) {
                val buttonsObj = pcThemeObj.getJSONObject("buttons")

                // Handled before closeButton so that the colour object exists first; the
                // closeButton block then adds its button to this same object instead of replacing
                // it.
                if (buttonsObj.has("closeButtonColor")) {
                    val closeButtonColor = buttonsObj.getString("closeButtonColor")
                    pcUIProperties.closeButton =
                        CloseButtonProperty().apply {
                            color = closeButtonColor
                        }
                }
                // The parsed style is attached only when it carries non-empty text, and show is
                // then forced to "true". A style object with no text leaves the close button as it
                // was, for example colour only.
                if (buttonsObj.has("closeButton")) {
                    val closeButtonObj = buttonsObj.getJSONObject("closeButton")
                    val closeButton = pcUIProperties.closeButton
                    val closeButtonStyle = ThemeParser.parseButton(closeButtonObj)
                    if (!StringUtils.isNullOrEmpty(closeButtonStyle.text)) {
                        closeButtonStyle.show = "true"
                        closeButton.button = closeButtonStyle
                        pcUIProperties.closeButton = closeButton
                    }
                }

                if (buttonsObj.has("backButtonColor")) {
                    pcUIProperties.backButtonColor = buttonsObj.getString("backButtonColor")
                }

                if (buttonsObj.has("acceptAll")) {
                    pcUIProperties.acceptAllButton = ThemeParser.parseButton(buttonsObj.getJSONObject("acceptAll"))
                }
                if (buttonsObj.has("rejectAll")) {
                    pcUIProperties.rejectAllButton = ThemeParser.parseButton(buttonsObj.getJSONObject("rejectAll"))
                }
                if (buttonsObj.has("confirmMyChoice")) {
                    pcUIProperties.confirmMyChoiceButton =
                        ThemeParser.parseButton(buttonsObj.getJSONObject("confirmMyChoice"))
                }
            }

            // The vendorList link style is parsed twice, once for the list link and once for the
            // navigation link, so both start from the same theme values.
            if (pcThemeObj.has("links")) {
                val linksObj = pcThemeObj.getJSONObject("links")
                if (linksObj.has("policyLink")) {
                    pcUIProperties.policyLink =
                        ThemeParser.parseConsentLinks(linksObj.getJSONObject("policyLink"))
                }
                if (linksObj.has("vendorList")) {
                    val iabLinkObj = linksObj.getJSONObject("vendorList")
                    pcUIProperties.vendorListLink = ThemeParser.parseConsentLinks(iabLinkObj)
                    pcUIProperties.vendorListNavLink = ThemeParser.parseConsentLinks(iabLinkObj)
                }
            }
        }

        // Parsed after the theme block and independent of it; its pcUiProperty may be null, and
        // every branch below decides the final value from these two inputs.
        val pcData = PcDataParser(mode, context).parsePcData(jsonObject, true)
        val payloadUiProperties = pcData.pcUiProperty
        val textDecoration = themeParser.getTextDecoration()
        // No theme block. If the theme's text decoration has a colour, that colour is written into
        // the payload's policy link text, e.g. textColor "#1F1F1F" makes the policy link text
        // "#1F1F1F" whatever the payload said. With no payload properties the result is null.
        if (pcUIProperties == null) {
            if (textDecoration != null && !StringUtils.isNullOrEmpty(textDecoration.textColor)) {
                val linkColor = textDecoration.textColor
                if (payloadUiProperties == null) {
                    pcUIProperties = null
                } else {
                    // Mutates the payload's own policy link objects and then reassigns them, so
                    // the payload object itself becomes the returned properties.
                    val policyLink = payloadUiProperties.policyLink
                    val policyLinkText = policyLink.linkText
                    policyLinkText.textColor = linkColor
                    policyLink.linkText = policyLinkText
                    payloadUiProperties.policyLink = policyLink
                    pcUIProperties = payloadUiProperties
                }
            } else {
                // Neither a theme block nor a usable decoration colour: the payload properties
                // pass through untouched, including null.
                pcUIProperties = payloadUiProperties
            }
        } else if (payloadUiProperties != null) {
            // Values missing from the theme fall back to the payload.
            var backgroundColor = pcUIProperties.backgroundColor
            // The same pattern is repeated for each colour below. For example, theme "" and
            // payload "#FFFFFF" gives "#FFFFFF", theme "#000000" keeps "#000000", and when both
            // are empty the theme's own value is left in place.
            if (StringUtils.isNullOrEmpty(backgroundColor)) backgroundColor = payloadUiProperties.backgroundColor
            if (backgroundColor != null && !StringUtils.isNullOrEmpty(backgroundColor)) {
                pcUIProperties.backgroundColor = backgroundColor
            }

            // highlightColor is never read from the theme block above, so it takes the payload
            // value whenever PcUiProperty starts with an empty one.
            var highlightColor = pcUIProperties.highlightColor
            if (StringUtils.isNullOrEmpty(highlightColor)) highlightColor = payloadUiProperties.highlightColor
            if (highlightColor != null && !StringUtils.isNullOrEmpty(highlightColor)) {
                pcUIProperties.highlightColor = highlightColor
            }

            var rightChevronColor = pcUIProperties.rightChevronColor
            if (StringUtils.isNullOrEmpty(rightChevronColor)) rightChevronColor = payloadUiProperties.rightChevronColor
            if (rightChevronColor != null && !StringUtils.isNullOrEmpty(rightChevronColor)) {
                pcUIProperties.rightChevronColor = rightChevronColor
            }

            // Settings objects are taken from the payload wholesale; the theme has no keys that
            // can override them.
            pcUIProperties.generalSettings = payloadUiProperties.generalSettings
            pcUIProperties.layoutSettings = payloadUiProperties.layoutSettings
            pcUIProperties.summaryTitle = ThemeMerger.mergeText(pcUIProperties.summaryTitle, payloadUiProperties.summaryTitle)
            pcUIProperties.headerTitle = ThemeMerger.mergeText(pcUIProperties.headerTitle, payloadUiProperties.headerTitle)
            pcUIProperties.footerText = ThemeMerger.mergeText(pcUIProperties.footerText, payloadUiProperties.footerText)
            pcUIProperties.groupTitle = ThemeMerger.mergeText(pcUIProperties.groupTitle, payloadUiProperties.groupTitle)
            pcUIProperties.groupDescription =
                ThemeMerger.mergeText(pcUIProperties.groupDescription, payloadUiProperties.groupDescription)

            // Unlike the colours, titleText is assigned even when the payload value is empty or
            // null, because the non-empty check guards only the fallback.
            var titleText = pcUIProperties.titleText
            if (StringUtils.isNullOrEmpty(titleText)) titleText = payloadUiProperties.titleText
            pcUIProperties.titleText = titleText

            pcUIProperties.summaryDescription =
                ThemeMerger.mergeText(pcUIProperties.summaryDescription, payloadUiProperties.summaryDescription)
            pcUIProperties.sectionDescription =
                ThemeMerger.mergeText(pcUIProperties.sectionDescription, payloadUiProperties.sectionDescription)
            pcUIProperties.sectionTitle = ThemeMerger.mergeText(pcUIProperties.sectionTitle, payloadUiProperties.sectionTitle)
            pcUIProperties.detailTitle = ThemeMerger.mergeText(pcUIProperties.detailTitle, payloadUiProperties.detailTitle)
            pcUIProperties.purposeItemTitle =
                ThemeMerger.mergeText(pcUIProperties.purposeItemTitle, payloadUiProperties.purposeItemTitle)

            // purposesText and vendorsText follow the titleText rule: the theme never sets them
            // above, so they end up with the payload value unless they start non-empty.
            var purposesText = pcUIProperties.purposesText
            if (StringUtils.isNullOrEmpty(purposesText)) purposesText = payloadUiProperties.purposesText
            pcUIProperties.purposesText = purposesText

            var vendorsText = pcUIProperties.vendorsText
            if (StringUtils.isNullOrEmpty(vendorsText)) vendorsText = payloadUiProperties.vendorsText
            pcUIProperties.vendorsText = vendorsText

            // Styling is merged with the text decoration as a third input, but url and label are
            // then forced from the payload, so the theme can only restyle this link, never
            // retarget it.
            val policyLink =
                ThemeMerger.mergePolicyLink(pcUIProperties.policyLink, payloadUiProperties.policyLink, textDecoration)
            val payloadPolicyLink = payloadUiProperties.policyLink
            policyLink.url = payloadPolicyLink.url
            policyLink.linkLabel = payloadPolicyLink.computeLabel()
            pcUIProperties.policyLink = policyLink
            pcUIProperties.vendorListLink =
                ThemeMerger.mergeLink(pcUIProperties.vendorListLink, payloadUiProperties.vendorListLink)

            // The navigation link keeps merged styling, but its text is replaced by the payload
            // text when that is non-null, and its url is always the payload url, null included.
            val navLink = ThemeMerger.mergeLink(pcUIProperties.vendorListNavLink, payloadUiProperties.vendorListNavLink)
            val payloadNavText = payloadUiProperties.vendorListNavLink.linkText
            val navLinkText = payloadNavText.text
            if (navLinkText != null) {
                navLink.linkText.text = navLinkText
            }
            navLink.linkText.url = payloadNavText.url
            pcUIProperties.vendorListNavLink = navLink

            pcUIProperties.acceptAllButton =
                ThemeMerger.mergeButton(pcUIProperties.acceptAllButton, payloadUiProperties.acceptAllButton)
            pcUIProperties.rejectAllButton =
                ThemeMerger.mergeButton(pcUIProperties.rejectAllButton, payloadUiProperties.rejectAllButton)
            pcUIProperties.confirmMyChoiceButton =
                ThemeMerger.mergeButton(pcUIProperties.confirmMyChoiceButton, payloadUiProperties.confirmMyChoiceButton)

            // When CmpConfig.applyOverrides is set, the title colour from the merge is overwritten
            // by the payload colour, so a theme colour for the close-button title applies only
            // while overrides are off.
            val closeButton = ThemeMerger.mergeCloseButton(pcUIProperties.closeButton, payloadUiProperties.closeButton)
            pcUIProperties.closeButton = closeButton
            if (CmpConfig.applyOverrides) {
                closeButton.title.textColor = payloadUiProperties.closeButton.title.textColor
            }

            // Style comes from the merge, but non-empty payload text replaces the merged text. For
            // example, payload "Always Active" wins over any theme text, while an empty payload
            // text keeps the merged one.
            val alwaysActiveStatus =
                ThemeMerger.mergeText(pcUIProperties.alwaysActiveStatus, payloadUiProperties.alwaysActiveStatus)
            if (!StringUtils.isNullOrEmpty(payloadUiProperties.alwaysActiveStatus.text)) {
                alwaysActiveStatus.text = payloadUiProperties.alwaysActiveStatus.text
            }
            pcUIProperties.statusSettings = payloadUiProperties.statusSettings
            pcUIProperties.alwaysActiveStatus = alwaysActiveStatus
            pcUIProperties.purposesTitle =
                ThemeMerger.mergeText(pcUIProperties.purposesTitle, payloadUiProperties.purposesTitle)

            // With overrides on, visibility is recomputed from shouldShowLogo as View.VISIBLE or
            // View.GONE; with them off, whatever visibility the merge produced stays.
            val logoProperty = ThemeMerger.mergeLogo(pcUIProperties.logoProperty, payloadUiProperties.logoProperty)
            pcUIProperties.logoProperty = logoProperty
            if (CmpConfig.applyOverrides) {
                pcUIProperties.logoProperty.visibility = if (logoProperty.shouldShowLogo()) View.VISIBLE else View.GONE
            }

            var toggleThumbColorOn = pcUIProperties.toggleThumbColorOn
            if (StringUtils.isNullOrEmpty(toggleThumbColorOn)) toggleThumbColorOn = payloadUiProperties.toggleThumbColorOn
            if (toggleThumbColorOn != null && !StringUtils.isNullOrEmpty(toggleThumbColorOn)) {
                pcUIProperties.toggleThumbColorOn = toggleThumbColorOn
            }

            var toggleThumbColorOff = pcUIProperties.toggleThumbColorOff
            if (StringUtils.isNullOrEmpty(toggleThumbColorOff)) toggleThumbColorOff = payloadUiProperties.toggleThumbColorOff
            if (toggleThumbColorOff != null && !StringUtils.isNullOrEmpty(toggleThumbColorOff)) {
                pcUIProperties.toggleThumbColorOff = toggleThumbColorOff
            }

            var toggleTrackColor = pcUIProperties.toggleTrackColor
            if (StringUtils.isNullOrEmpty(toggleTrackColor)) toggleTrackColor = payloadUiProperties.toggleTrackColor
            if (toggleTrackColor != null && !StringUtils.isNullOrEmpty(toggleTrackColor)) {
                pcUIProperties.toggleTrackColor = toggleTrackColor
            }

            var lineBreakColor = pcUIProperties.lineBreakColor
            if (StringUtils.isNullOrEmpty(lineBreakColor)) lineBreakColor = payloadUiProperties.lineBreakColor
            if (lineBreakColor != null && !StringUtils.isNullOrEmpty(lineBreakColor)) {
                pcUIProperties.lineBreakColor = lineBreakColor
            }

            // As with the general and layout settings, these blocks come only from the payload.
            pcUIProperties.displaySettings = payloadUiProperties.displaySettings
            pcUIProperties.extraSettings = payloadUiProperties.extraSettings
            pcUIProperties.extraOptions = payloadUiProperties.extraOptions
        }

        // Stays null when no properties were produced: the payload has none and either there is
        // no theme block or the theme sets a link text colour.
        pcData.pcUiProperty = pcUIProperties
        // The returned PcData is the parser's object, with only pcUiProperty swapped for the value
        // chosen above.
        return pcData
    }

    /**
     * Null when ThemeParser has no theme JSON or the key is absent; getJSONObject throws
     * JSONException if the key holds something other than an object.
     */
    private fun getJsonUiPropertyObject(key: String): JSONObject? {
        return themeParser.getThemeJson()?.run {
            if (has(key)) getJSONObject(key) else null
        }
    }

    /**
     * Combines the vendorListTheme block and the separate top-level pageHeader block into one
     * theme property, then lets ThemeMerger.mergeVendorList combine it with the payload parsed
     * from both JSON inputs. The result is nullable, as mergeVendorList decides.
     */
    fun getVendorListProperty(
        mode: Int,
        preferenceCenterJson: JSONObject,
        vendorListJson: JSONObject
    ): VendorListProperty? {
        var vendorListProperty: VendorListProperty? = null
        var pageHeaderProperty: VendorsHeaderProperty? = null

        val vlThemeObj = getJsonUiPropertyObject("vendorListTheme")
        if (vlThemeObj != null) {
            vendorListProperty = VendorListProperty()
            if (vlThemeObj.has("backgroundColor"))
                vendorListProperty.backgroundColor = vlThemeObj.getString("backgroundColor")

            if (vlThemeObj.has("lineBreakColor"))
                vendorListProperty.lineBreakColor = vlThemeObj.getString("lineBreakColor")

            if (vlThemeObj.has("filterOnColor"))
                vendorListProperty.filterOnColor = vlThemeObj.getString("filterOnColor")

            // Theme keys and property names differ here: filterOffColor is stored as filterColor,
            // and the toggle thumb colours below are stored as toggleActiveColor and
            // toggleInactiveColor.
            if (vlThemeObj.has("filterOffColor"))
                vendorListProperty.filterColor = vlThemeObj.getString("filterOffColor")

            if (vlThemeObj.has("filterSelectionColor"))
                vendorListProperty.filterSelectionColor = vlThemeObj.getString("filterSelectionColor")

            if (vlThemeObj.has("toggleThumbColorOn"))
                vendorListProperty.toggleActiveColor = vlThemeObj.getString("toggleThumbColorOn")

            if (vlThemeObj.has("toggleThumbColorOff"))
                vendorListProperty.toggleInactiveColor = vlThemeObj.getString("toggleThumbColorOff")

            if (vlThemeObj.has("toggleTrackColor"))
                vendorListProperty.toggleTrackColor = vlThemeObj.getString("toggleTrackColor")

            if (vlThemeObj.has("rightChevronColor"))
                vendorListProperty.rightChevronColor = vlThemeObj.getString("rightChevronColor")

            if (vlThemeObj.has("searchBar"))
                vendorListProperty.searchBar = ThemeParser.parseSearchBar(vlThemeObj.getJSONObject("searchBar"))

            if (vlThemeObj.has("filterNavText"))
                vendorListProperty.filterNavText = ThemeParser.parseText(vlThemeObj.getJSONObject("filterNavText"))

            if (vlThemeObj.has("title"))
                vendorListProperty.titleTextProperty = ThemeParser.parseText(vlThemeObj.getJSONObject("title"))

            if (vlThemeObj.has("allowAllToggleText"))
                vendorListProperty.allowAllConsentProperty =
                    ThemeParser.parseText(vlThemeObj.getJSONObject("allowAllToggleText"))

            if (vlThemeObj.has("filterItemTitle"))
                vendorListProperty.itemTextProperty =
                    ThemeParser.parseText(vlThemeObj.getJSONObject("filterItemTitle"))

            if (vlThemeObj.has("buttons")) {
                val buttonsObj = vlThemeObj.getJSONObject("buttons")
                if (buttonsObj.has("backButtonColor"))
                    vendorListProperty.backButtonColor = buttonsObj.getString("backButtonColor")

                // The key read here is confirmMyChoices, while the preference-centre block reads
                // confirmMyChoice, so each theme block needs its own spelling.
                if (buttonsObj.has("confirmMyChoices"))
                    vendorListProperty.savePreferencesButton =
                        ThemeParser.parseButton(buttonsObj.getJSONObject("confirmMyChoices"))

                if (buttonsObj.has("applyFilter"))
                    vendorListProperty.filterApplyButton =
                        ThemeParser.parseButton(buttonsObj.getJSONObject("applyFilter"))
            }
        }

        // pageHeader sits at the top level of the theme JSON and is read whether or not
        // vendorListTheme exists.
        val vlHeaderObj = getJsonUiPropertyObject("pageHeader")
        if (vlHeaderObj != null) {
            val headerProperty = VendorsHeaderProperty()
            val headerText = TextProperty()
            // Font fields are read from the header object itself, with textColor as the only other
            // key taken from it.
            headerText.fontProperty = ThemeParser.parseTextDecoration(vlHeaderObj)
            if (vlHeaderObj.has("textColor")) {
                headerText.textColor = vlHeaderObj.getString("textColor")
            }
            headerProperty.headerText = headerText
            pageHeaderProperty = headerProperty
        }
        // A header alone still creates a VendorListProperty, so header styling reaches the merge
        // even without a vendorListTheme block.
        if (pageHeaderProperty != null) {
            if (vendorListProperty == null) vendorListProperty = VendorListProperty()
            vendorListProperty.vendorsHeader = pageHeaderProperty
        }

        // Throws NullPointerException if context has been set to null; the third argument is
        // passed as true here, as in the preference-centre parse.
        val payloadJson = CmpUiPropertyParser(mode, context!!)
            .parseConsentPageData(preferenceCenterJson, vendorListJson, true)
        return ThemeMerger.mergeVendorList(vendorListProperty, payloadJson)
    }

    /**
     * Returns null when the payload parser yields nothing, in which case the theme's vendor detail
     * block is never applied. Otherwise the payload's vendorDetail is replaced in place by its
     * merge with the theme block and the text decoration, either of which may be null.
     */
    fun getVendorDetailData(mode: Int, context: Context?): ConsentLinks? {
        val vendorDetailObj = themeParser.getVendorDetail()
        val payloadLink = PcDataParser(mode, context).parseVendorDetailData()
        payloadLink?.let {
            it.vendorDetail = ThemeMerger.mergeVendorDetail(vendorDetailObj, it.vendorDetail, getTextDecoration())
        }
        return payloadLink
    }

    /**
     * Reads sdkListTheme and also looks up vendorListTheme so the SDK list can reuse its allow-all
     * toggle text. The theme property, possibly null, is then merged with the SDK list payload
     * parsed from jsonObject.
     */
    fun getSdkListProperty(mode: Int, jsonObject: JSONObject): SdkListProperty? {
        var sdkListProperty: SdkListProperty? = null
        val sdlThemeObj = getJsonUiPropertyObject("sdkListTheme")
        val vlThemeObj = getJsonUiPropertyObject("vendorListTheme")

        if (sdlThemeObj != null) {
            sdkListProperty = SdkListProperty()
            if (sdlThemeObj.has("backgroundColor"))
                sdkListProperty.backgroundColor = sdlThemeObj.getString("backgroundColor")

            if (sdlThemeObj.has("lineBreakColor"))
                sdkListProperty.lineBreakColor = sdlThemeObj.getString("lineBreakColor")

            if (sdlThemeObj.has("filterOnColor"))
                sdkListProperty.filterOnColor = sdlThemeObj.getString("filterOnColor")

            if (sdlThemeObj.has("filterOffColor"))
                sdkListProperty.filterColor = sdlThemeObj.getString("filterOffColor")

            if (sdlThemeObj.has("searchBar"))
                sdkListProperty.searchBar = ThemeParser.parseSearchBar(sdlThemeObj.getJSONObject("searchBar"))

            if (sdlThemeObj.has("summary")) {
                val summaryObj = sdlThemeObj.getJSONObject("summary")
                if (summaryObj.has("title")) {
                    sdkListProperty.summaryTitle =
                        ThemeParser.parseText(summaryObj.getJSONObject("title"))
                }
                if (summaryObj.has("description")) {
                    sdkListProperty.summaryDescription =
                        ThemeParser.parseText(summaryObj.getJSONObject("description"))
                }
            }
            // The vendor-list toggle text is borrowed only when an sdkListTheme block exists; on
            // its own, a vendorListTheme block does not create an SDK list property.
            vlThemeObj?.let {
                if (it.has("allowAllToggleText"))
                    sdkListProperty.allowAllConsentProperty =
                        ThemeParser.parseText(vlThemeObj.getJSONObject("allowAllToggleText"))
            }

            // Unlike the vendor-list block, the selection colour, item styles and buttons sit one
            // level deeper under filterList.
            if (sdlThemeObj.has("filterList")) {
                val filterObj = sdlThemeObj.getJSONObject("filterList")
                if (filterObj.has("selectionColor"))
                    sdkListProperty.selectionColor = filterObj.getString("selectionColor")

                if (filterObj.has("navItem"))
                    sdkListProperty.navItem = ThemeParser.parseText(filterObj.getJSONObject("navItem"))

                if (filterObj.has("sdkItem"))
                    sdkListProperty.itemTextProperty = ThemeParser.parseText(filterObj.getJSONObject("sdkItem"))

                if (filterObj.has("buttons")) {
                    val buttonsObj = filterObj.getJSONObject("buttons")
                    if (buttonsObj.has("backButtonColor"))
                        sdkListProperty.backButtonColor = buttonsObj.getString("backButtonColor")

                    if (buttonsObj.has("applyFilter"))
                        sdkListProperty.filterApplyButton =
                            ThemeParser.parseButton(buttonsObj.getJSONObject("applyFilter"))
                }
            }
        }

        // Parsed whether or not any theme block exists, so the merge always has payload data to
        // fall back on.
        val payloadJson = CmpUiPropertyParser(mode, context!!).parseSdkListData(jsonObject)
        return ThemeMerger.mergeSdkList(sdkListProperty, payloadJson)
    }

    /**
     * Returns an empty object when nothing is stored. A stored string that is not valid JSON makes
     * the JSONObject constructor throw JSONException, which is not caught here or by its callers.
     */
    private fun readUxParams(appContext: Context): JSONObject {
        var uxParams = JSONObject()
        // A missing key yields "", and that gives an empty object.
        val uxParamsJson = appContext.getSharedPreferences(
            "com.lansano.otpublishers.headless.preferenceOT_SDK_APP_CONFIGURATION",
            Context.MODE_PRIVATE
        ).getString("OTT_UX_PARAMS_JSON", "")
        if (!StringUtils.isNullOrEmpty(uxParamsJson)) {
            uxParams = JSONObject(uxParamsJson)
        }
        return uxParams
    }

    /**
     * Builds the prompt's theme from UIConfig.permissionConsentTheme in the stored UX params and
     * its payload from the age-gate prompt data, then merges them. The result is never null: with
     * no theme it is the payload object, which may have no fields set.
     */
    fun getPermissionConsentProperty(): PermissionConsentProperty {
        // Throws NullPointerException on an instance built with the mode constructor, which never
        // sets appConfigStore.
        val appConfig = appConfigStore!!
        var permissionConsentProperty: PermissionConsentProperty? = null
        val jsonObject = readUxParams(appConfig.context)
        // Any missing level, whether UIConfig or permissionConsentTheme, leaves the theme null, so
        // only payload values are returned.
        val uiConfigJsonObject =
            if (jsonObject.has("UIConfig")) jsonObject.getJSONObject("UIConfig") else null
        val permissionConsentTheme =
            if (uiConfigJsonObject != null && uiConfigJsonObject.has("permissionConsentTheme"))
                uiConfigJsonObject.getJSONObject("permissionConsentTheme")
            else null

        if (permissionConsentTheme != null) {
            permissionConsentProperty = PermissionConsentProperty()
            if (permissionConsentTheme.has("backgroundColor")) {
                permissionConsentProperty.backgroundColor =
                    permissionConsentTheme.getString("backgroundColor")
            }
            // Title and description are built directly rather than through parseText, taking font
            // fields plus only textAlignment and textColor.
            if (permissionConsentTheme.has("consentSummaryTheme")) {
                val consentSummaryTheme =
                    permissionConsentTheme.getJSONObject("consentSummaryTheme")
                if (consentSummaryTheme.has("title")) {
                    val titleObj = consentSummaryTheme.getJSONObject("title")
                    // The stored UX params are read again here but not used.
                    readUxParams(appConfig.context)
                    val title = TextProperty()
                    title.fontProperty = ThemeParser.parseTextDecoration(titleObj)
                    if (titleObj.has("textAlignment")) {
                        title.textAlignment = titleObj.getString("textAlignment")
                    }
                    if (titleObj.has("textColor")) {
                        title.textColor = titleObj.getString("textColor")
                    }
                    permissionConsentProperty.title = title
                }
                if (consentSummaryTheme.has("description")) {
                    val descriptionObj = consentSummaryTheme.getJSONObject("description")
                    // The stored UX params are read again here but not used.
                    readUxParams(appConfig.context)
                    val description = TextProperty()
                    description.fontProperty = ThemeParser.parseTextDecoration(descriptionObj)
                    if (descriptionObj.has("textAlignment")) {
                        description.textAlignment = descriptionObj.getString("textAlignment")
                    }
                    if (descriptionObj.has("textColor")) {
                        description.textColor = descriptionObj.getString("textColor")
                    }
                    permissionConsentProperty.description = description
                }

            }
            if (permissionConsentTheme.has("buttons")) {
                val buttonTheme = permissionConsentTheme.getJSONObject("buttons")
                if (buttonTheme.has("giveConsent")) {
                    val giveConsentObj = buttonTheme.getJSONObject("giveConsent")
                    // The stored UX params are read again here but not used.
                    readUxParams(appConfig.context)
                    permissionConsentProperty.giveConsentButton = ThemeParser.parseButton(giveConsentObj)
                }
                if (buttonTheme.has("cancelConsent")) {
                    val cancelConsentObj = buttonTheme.getJSONObject("cancelConsent")
                    // The stored UX params are read again here but not used.
                    readUxParams(appConfig.context)
                    permissionConsentProperty.cancelConsentButton = ThemeParser.parseButton(cancelConsentObj)
                }
            }
        }

        // The prompts data from ConsentDataManager is preferred when it contains ageGate;
        // otherwise the ageGate prompt under prompts in UxConfig is used.
        val appContext = configProvider!!.context
        val uxConfig = UxConfig(appContext)
        val consentConfig = ConsentDataManager(appContext).getPromptsData()
        val ageGatePrompt: JSONObject?
        if (consentConfig != null && consentConfig.has("ageGate")) {
            val ageGate = consentConfig.getJSONObject("ageGate")
            ageGate.put("show", true)
            ageGatePrompt = JSONObject()
            if (!StringUtils.isNullOrEmpty(ageGate.optString("logoUrl"))) {
                ageGate.put("showLogo", true)
            }
            ageGatePrompt.put("prePrompt", ageGate)
        } else {
            // This source is expected to hold a prePrompt object inside ageGate already; without
            // one, no payload fields are filled.
            val prompts =
                if (uxConfig.config.has("prompts")) uxConfig.config.getJSONObject("prompts") else null
            ageGatePrompt =
                if (prompts != null && prompts.has("ageGate")) prompts.optJSONObject("ageGate") else null
        }

        // Filled only from prePrompt keys that are present; every field not found keeps the
        // PermissionConsentProperty default.
        val payloadJson = PermissionConsentProperty()
        val prePrompt =
            if (ageGatePrompt != null && ageGatePrompt.has("prePrompt")) ageGatePrompt.optJSONObject("prePrompt")
            else null
        if (prePrompt != null) {
            if (prePrompt.has("show")) {
                // optString turns the boolean true set above into the string "true".
                payloadJson.show = prePrompt.optString("show")
            }
            if (prePrompt.has("showLogo")) {
                payloadJson.showLogo = prePrompt.optBoolean("showLogo")
            }
            if (prePrompt.has("logoUrl")) {
                payloadJson.logoUrl = prePrompt.optString("logoUrl")
            }
            // A JSONException while reading the text is logged and leaves title unset rather than
            // aborting the whole prompt build; the description below is handled the same way.
            if (prePrompt.has("titleText")) {
                try {
                    val titleText = TextProperty()
                    if (prePrompt.has("titleText")) {
                        titleText.text = prePrompt.getString("titleText")
                    }
                    payloadJson.title = titleText
                } catch (e: JSONException) {
                    ErrorLogHelper.logError(
                        e,
                        StringBuilder("Error parsing age gate title text: "),
                        Log.ERROR,
                        "OneTrust"
                    )
                }
            }
            if (prePrompt.has("descriptionText")) {
                try {
                    val descriptionText = TextProperty()
                    if (prePrompt.has("descriptionText")) {
                        descriptionText.text = prePrompt.getString("descriptionText")
                    }
                    payloadJson.description = descriptionText
                } catch (e: JSONException) {
                    ErrorLogHelper.logError(
                        e,
                        StringBuilder("Error parsing age gate description text: "),
                        Log.ERROR,
                        "OneTrust"
                    )
                }
            }
            // ConfigProvider.parseButton receives the key name and the whole prePrompt object and
            // builds the button from them.
            if (prePrompt.has("primaryButtonText")) {
                payloadJson.giveConsentButton = ConfigProvider.parseButton("primaryButtonText", prePrompt)
            }
            if (prePrompt.has("secondaryButtonText")) {
                payloadJson.cancelConsentButton = ConfigProvider.parseButton("secondaryButtonText", prePrompt)
            }
        }

        // Without a theme, the payload object itself is returned, so its show flag and texts come
        // through unchanged.
        if (permissionConsentProperty == null) {
            permissionConsentProperty = payloadJson
        } else {
            // Logo URL and logo visibility always come from the payload, overwriting anything the
            // theme set.
            permissionConsentProperty.logoUrl = payloadJson.logoUrl
            permissionConsentProperty.showLogo = payloadJson.showLogo
            // No payload background colour is read in this method, so the theme's colour is what
            // remains.
            val backgroundColor = permissionConsentProperty.backgroundColor
            if (backgroundColor != null && !StringUtils.isNullOrEmpty(backgroundColor)) {
                permissionConsentProperty.backgroundColor = backgroundColor
            }
            // Texts and buttons are combined through the prompt-specific merge functions, not the
            // general mergeText and mergeButton used for the preference centre.
            permissionConsentProperty.title =
                ThemeMerger.mergePromptText(permissionConsentProperty.title, payloadJson.title)
            permissionConsentProperty.description =
                ThemeMerger.mergePromptText(permissionConsentProperty.description, payloadJson.description)
            permissionConsentProperty.giveConsentButton =
                ThemeMerger.mergePromptButton(permissionConsentProperty.giveConsentButton, payloadJson.giveConsentButton)
            permissionConsentProperty.cancelConsentButton =
                ThemeMerger.mergePromptButton(permissionConsentProperty.cancelConsentButton, payloadJson.cancelConsentButton)
        }
        // Either the payload object or the theme object updated with payload values; both paths
        // give a non-null result.
        return permissionConsentProperty
    }
}
