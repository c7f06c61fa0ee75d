package com.lansano.otpublishers.headless.cmp

import android.content.Context
import android.view.View
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.cmp.ui.datamodels.ConsentLinks
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.BackButtonProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.BannerProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ButtonFactory
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ColorHelper
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.LinkProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorDetailUiProperty
import org.json.JSONObject

/**
 * Turns the stored preference-center data ("pcUIData") and vendor-list data ("vendorListUIData")
 * into what the preference-center and vendor-detail screens show. Colours are chosen for [uiMode]
 * (11 is dark) from each key and its "Dark" variant. [generalVendor] marks the general-vendors
 * (non-IAB) variant of the screens. Keys the data lacks leave the properties' defaults.
 */
class PcDataParser(private val uiMode: Int, private val context: Context?) {

    /** The preference-center data scoped to one purpose group ([groupJson]), keeping [pcData]'s UI property. */
    fun parse(pcDataJson: JSONObject, groupJson: JSONObject, pcData: PcData, generalVendor: Boolean): PcData =
        parsePcData(pcDataJson, generalVendor).apply {
            // The given UI property replaces the freshly parsed one only when it is non-null;
            // otherwise the parsed one is kept.
            pcData.pcUiProperty?.let { pcUiProperty = it }
            // Copied as it is, even when null.
            illustrationsUIProperty = pcData.illustrationsUIProperty
            purpose = PurposeParser.parsePurposeModel(groupJson)
        }

    /**
     * Always returns a PcData with its own new PcUiProperty, even when "pcUIData" is missing, in
     * which case every property keeps its default.
     */
    fun parsePcData(pcDataJson: JSONObject, generalVendor: Boolean): PcData {
        val pcData = PcData()
        val property = PcUiProperty()
        // Attached before any parsing so that the early return below still yields a non-null
        // pcUiProperty.
        pcData.pcUiProperty = property
        val uiData = pcDataJson.optJSONObject("pcUIData") ?: return pcData

        uiData.optJSONObject("general")?.let { general ->
            property.generalSettings = general
            property.backgroundColor = color(general, "backgroundColor")
            property.lineBreakColor = color(general, "lineBreakColor")
            property.toggleThumbColorOn = color(general, "toggleActiveColor")
            property.toggleThumbColorOff = color(general, "toggleInactiveColor")
            property.menuProperty.focusedBackgroundColor = color(general, "buttonFocusColor")
            property.menuProperty.focusedTextColor = color(general, "buttonFocusTextColor")
            // Stored as the string "true" or "false"; a missing key gives "false", the optBoolean
            // default.
            property.sdkLevelOptOutShow = general.optBoolean("sdkLevelOptOutShow").toString()
            // Only a present header replaces the default, and purposesTitle always shows the same
            // text as purposesText.
            if (general.has("purposesHeader")) {
                property.purposesText = general.optString("purposesHeader")
                property.purposesTitle.text = property.purposesText
            }
            if (general.has("alwaysActiveText")) property.alwaysActiveStatus.text = general.optString("alwaysActiveText")
        }

        uiData.optJSONObject("summary")?.let { summary ->
            summary.optJSONObject("title")?.let {
                property.summaryTitle = parseTextProperty(it)
                property.headerTitle = parseTextProperty(it)
                property.titleText = property.summaryTitle.text
            }
            summary.optJSONObject("description")?.let {
                property.summaryDescription = parseTextProperty(it)
                property.sectionDescription = parseTextProperty(it)
            }
        }

        uiData.optJSONObject("purposeTree")?.optJSONObject("styling")?.let { styling ->
            styling.optJSONObject("itemTitle")?.let {
                property.itemTitle = parseTextProperty(it)
                // These three keep their own texts, set from "general" above, and take only
                // colour, alignment and font from the item title style.
                applyTextProperty(it, property.purposesTitle)
                applyTextProperty(it, property.purposeItemTitle)
                applyTextProperty(it, property.alwaysActiveStatus)
            }
            styling.optJSONObject("itemDetailsLinks")?.let { links ->
                property.sdkListLinkProperty.linkText.text = links.optString("sdkListText")
                pcData.purposeTexts.sdkLink.linkText.text = links.optString("sdkListText")
                pcData.purposeTexts.vendorLink.linkText.text = links.optString("vendorListText")
                pcData.illustrationsLink.linkText.text = links.optString("illustrationsText")
            }
            styling.optJSONObject("itemDetailsConsentCheckboxInfo")?.let { info ->
                pcData.purposeTexts.consentOnText = info.optString("interactionChoiceText")
                pcData.statusOnLabel = info.optString("activeText")
                pcData.statusOffLabel = info.optString("inActiveText")
                pcData.singleToggleOffText = info.optString("legIntText")
                pcData.singleToggleLabel = info.optString("singleToggleText")
            }
            // This is empty when "subGroupsTitle" is missing.
            pcData.subgroupTitle = styling.optString("subGroupsTitle")
        }

        (uiData.optJSONObject("buttons") ?: JSONObject()).let { buttons ->
            buttons.optJSONObject("acceptAll")?.let { property.acceptAllButton = ButtonFactory.parseButton(uiMode, it) }
            // The buttons block falls back to an empty object, so the close-button defaults below
            // are applied even when the data has no buttons.
            buttons.optJSONObject("rejectAll")?.let { property.rejectAllButton = ButtonFactory.parseButton(uiMode, it) }
            buttons.optJSONObject("savePreferencesButton")?.let {
                property.confirmMyChoiceButton = ButtonFactory.parseButton(uiMode, it)
            }
            buttons.optJSONObject("backButton")?.let { property.backButtonColor = parseBackButton(it).color }
            // The close control is the icon unless the data gives it a text; its colour and
            // voice-over text come from the data.
            val closeButtonData = buttons.optJSONObject("closeButton") ?: JSONObject()
            // Defaults are set first so that the values below override them.
            property.closeButton.setDefaults()
            property.closeButton.color = ColorHelper.getColorForMode(
                closeButtonData.optString("imgcolor"), uiMode, closeButtonData.optString("imgcolorDark")
            )
            property.closeButton.imageProperty.color = property.closeButton.color
            property.closeButton.imageProperty.voiceOverText = closeButtonData.optString("closeBtnVoiceOverText")
            // The close control's content description is the same as its image's voice-over text.
            property.closeContentDescription = property.closeButton.imageProperty.voiceOverText
            property.closeButton.title.text = closeButtonData.optString("text")
            // The title is shown only for a non-empty text; for example, "text": "" gives show
            // "false" and the icon is used.
            property.closeButton.title.show = (!StringUtils.isNullOrEmpty(property.closeButton.title.text)).toString()
            // This runs after show is set so that it sees the new flag.
            property.closeButton.updateVisibility()
        }

        uiData.optJSONObject("links")?.let { links ->
            links.optJSONObject("policyLink")?.let {
                property.policyLink = CmpUiPropertyParser.parsePolicyLink(uiMode, it)
                // The label copies the parsed link text.
                property.policyLink.linkLabel = property.policyLink.linkText.text
            }
            links.optJSONObject("vendorList")?.let {
                // Each of the two links gets its own parse of the same data.
                property.vendorListLink = parseVendorListLink(it, generalVendor)
                property.vendorListNavLink = parseVendorListLink(it, generalVendor)
                // This is the label chosen for the screen: "textNonIAB" for general vendors when
                // that key is non-empty.
                property.vendorsText = property.vendorListLink.linkText.text
            }
        }

        // The data subject id block: shown when "show" is true; the id row is styled by "id" and shows the active profile.
        uiData.optJSONObject("dataSubjectId")?.let { dsId ->
            property.showDataSubjectId = dsId.optBoolean("show").toString()
            dsId.optJSONObject("title")?.let { property.dsIdTitleTextProperty = parseTextProperty(it) }
            dsId.optJSONObject("id")?.let { property.dsIdTextProperty = parseTextProperty(it) }
            dsId.optJSONObject("description")?.let { property.dsIdDescriptionTextProperty = parseTextProperty(it) }
            property.dsIdCopyMessage = dsId.optString("copyMessage")
            property.copyDsIdProperty.voiceOverText = dsId.optString("copyVoiceOverText")
        }

        uiData.optJSONObject("logo")?.let { logo ->
            property.logoProperty.url = logo.optString("url")
            // The logo is "true" only for a non-empty url.
            property.logoProperty.showLogo = (!StringUtils.isNullOrEmpty(property.logoProperty.url)).toString()
            // Visibility is set after showLogo so that it follows the new flag.
            property.logoProperty.visibility = if (property.logoProperty.shouldShowLogo()) View.VISIBLE else View.GONE
        }
        return pcData
    }

    /**
     * The vendor list link: for the general-vendors list its "textNonIAB" label (the IAB "text" when
     * that is empty), else its "text"; shown when it has a label.
     */
    private fun parseVendorListLink(linkData: JSONObject, generalVendor: Boolean): LinkProperty {
        val link = LinkProperty()
        link.linkText = ButtonFactory.parseText(uiMode, linkData)
        val nonIabText = linkData.optString("textNonIAB")
        // For example, with generalVendor true and "textNonIAB" empty, the IAB "text" stays.
        if (generalVendor && !StringUtils.isNullOrEmpty(nonIabText)) link.linkText.text = nonIabText
        // The link is "false" when no label is left.
        link.show = (!StringUtils.isNullOrEmpty(link.linkText.text)).toString()
        return link
    }

    /**
     * The style of the vendor details and IAB illustrations from the vendor-list data's
     * "vendorListUIData.vendorDetails" ({backgroundColor, text, consentTitle, backButton}); what it
     * lacks comes from the preference center ([pcData]): background, description style, back
     * button colour. The details look the same for the general-vendors list.
     */
    fun parseVendorDetailUiProperty(vendorDataJson: JSONObject, generalVendor: Boolean, pcData: PcData): VendorDetailUiProperty {
        val details = vendorDataJson.optJSONObject("vendorListUIData")?.optJSONObject("vendorDetails") ?: JSONObject()
        val pcUiProperty = pcData.pcUiProperty
        return VendorDetailUiProperty().apply {
            // The has() check makes a missing key fall back to the preference-center background
            // rather than null.
            backgroundColor = if (details.has("backgroundColor")) color(details, "backgroundColor") else pcUiProperty?.backgroundColor
            textProperty = details.optJSONObject("text")?.let { parseTextProperty(it) }
                ?: TextProperty().also { text -> pcUiProperty?.let { applyStyle(it.sectionDescription, text) } }
            details.optJSONObject("consentTitle")?.let { consentTitleProperty = parseTextProperty(it) }
            backButtonProperty = details.optJSONObject("backButton")?.let { parseBackButton(it) }
                ?: BackButtonProperty().apply { color = pcUiProperty?.backButtonColor }
        }
    }

    /**
     * The vendor details of the stored data: their style ([parseVendorDetailUiProperty] over the stored
     * preference-center data) and the labels of a vendor's privacy-notice and legitimate-interest-claim
     * links. Null without stored vendor-list data.
     */
    fun parseVendorDetailData(): ConsentLinks? {
        // There is no stored data to read without a context.
        val ctx = context ?: return null
        val dataManager = ConsentDataManager(ctx)
        val vendorData = dataManager.getVendorData()
        // Empty stored data returns null before JSONObject would be asked to parse it; stored data
        // that is not valid JSON throws JSONException to the caller.
        if (StringUtils.isNullOrEmpty(vendorData)) return null
        val vendorDataJson = JSONObject(vendorData)
        val details = vendorDataJson.optJSONObject("vendorListUIData")?.optJSONObject("vendorDetails") ?: JSONObject()
        return ConsentLinks().apply {
            // The details are always parsed as the IAB variant, over preference-center data
            // freshly parsed from storage.
            vendorDetail = parseVendorDetailUiProperty(vendorDataJson, false, parsePcData(dataManager.getPcData(), false))
            policyLinkText = details.optString("privacyNoticeText")
            legIntClaimLink = details.optString("legIntClaimText")
        }
    }

    /** The banner's vendor-list button shown as a link ("vendorList" of the banner buttons). */
    fun parseLinkButtons(buttons: JSONObject): BannerProperty.LinkButtons = BannerProperty.LinkButtons().apply {
        buttons.optJSONObject("vendorList")?.let { button = ButtonFactory.parseButton(uiMode, it) }
    }

    /** A text of the stored data: {text, textColor(Dark), textAlign, fontSize}. */
    fun parseTextProperty(textData: JSONObject): TextProperty = ButtonFactory.parseText(uiMode, textData)

    /** Styles [textProperty] as [textData] says (colour, alignment, font size), keeping its text. */
    fun applyTextProperty(textData: JSONObject, textProperty: TextProperty) = applyStyle(parseTextProperty(textData), textProperty)

    /** A back button: {color(Dark), backBtnVoiceOverText}. */
    fun parseBackButton(backButtonData: JSONObject): BackButtonProperty = BackButtonProperty().apply {
        color = color(backButtonData, "color")
        voiceOverText = backButtonData.optString("backBtnVoiceOverText")
    }

    private fun applyStyle(from: TextProperty, to: TextProperty) {
        to.textColor = from.textColor
        to.textAlignment = from.textAlignment
        to.fontProperty = from.fontProperty
    }

    /**
     * Returns null when the key is absent; a missing "Dark" variant reaches ColorHelper as an
     * empty string.
     */
    private fun color(data: JSONObject, key: String): String? =
        if (data.has(key)) ColorHelper.getColorForMode(data.optString(key), uiMode, data.optString(key + "Dark")) else null
}
