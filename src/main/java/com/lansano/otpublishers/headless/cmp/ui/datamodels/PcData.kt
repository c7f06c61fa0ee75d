package com.lansano.otpublishers.headless.cmp.ui.datamodels

import com.lansano.otpublishers.headless.cmp.ui.uiproperty.LinkProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorDetailUiProperty

/**
 * What the preference-center screens show, parsed by PcDataParser from the stored preference-center
 * data (merged with the theme by UIPropertyManager on the phone): the UI property, the purpose
 * detail's labels and link texts, and the purpose the data is scoped to, if any.
 */
class PcData {
    /**
     * Until this is set, generalProperty is null and sdkMode is false. sdkMode is true only when
     * sdkLevelOptOutShow reads "true", in any letter case.
     */
    var pcUiProperty: PcUiProperty? = null

    /** The payload's general settings ("pcUIData.general"), which style the screens' roots. */
    val generalProperty get() = pcUiProperty?.generalSettings

    /** The IAB illustrations screen's style; set by that screen. */
    var illustrationsUIProperty: VendorDetailUiProperty? = null
    var showIllustrationsWhenEmpty = false

    /** The purpose detail's link to the group's illustrations; its label titles the illustrations screen. */
    var illustrationsLink = LinkProperty()
    /**
     * Null when the link carries no label text.
     */
    val illustrationsTitle: String? get() = illustrationsLink.linkText.text

    /**
     * Starts as an empty instance, not null, and its links likewise, so link texts can be read
     * without null checks.
     */
    var purposeTexts = PurposeTexts()
    var statusOnLabel: String? = null
    var statusOffLabel: String? = null
    /**
     * hasSingleToggle keys off this label: null or empty means on/off cards.
     */
    var singleToggleLabel: String? = null
    var singleToggleOffText: String? = null
    var subgroupTitle: String? = null

    /** The purpose this data is scoped to (PcDataParser's group parse), null for the whole preference center. */
    var purpose: PurposeData? = null

    /** A single consent checkbox per purpose (with a separate legitimate-interest one) instead of on/off cards. */
    fun hasSingleToggle() = !singleToggleLabel.isNullOrEmpty()

    /** Consent is given per SDK: the preference center shows SDK-level opt-outs. */
    val sdkMode get() = pcUiProperty?.sdkLevelOptOutShow?.toBoolean() == true

    /** The link texts of the purpose detail: consent, partners (vendor list) and SDK list. */
    class PurposeTexts {
        var consentOnText: String? = null
        var vendorLink = LinkProperty()
        var sdkLink = LinkProperty()
    }
}
