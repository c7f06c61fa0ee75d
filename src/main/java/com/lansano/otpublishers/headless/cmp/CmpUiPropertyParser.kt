/*
 * Builds UI property objects from consent JSON for one uiMode: BannerProperty from stored banner
 * data, VendorListProperty and SdkListProperty from preference-center and vendor-list objects the
 * caller passes in. parseBannerData first chooses which SharedPreferences to read. When the
 * multi-profile flag is set, that is a profile-scoped wrapper. It then walks bannerUIData section
 * by section: buttons, general styling, logo, summary texts and links. The apply* helpers fill the
 * close button, vendor list link and policy link on that same BannerProperty. The two page parsers
 * share the companion builders, which copy one colour string and the item title font size into
 * fresh TextProperty objects. Instance state is only uiMode and context, so the parse methods need
 * no call order, and each builds a new result or returns null.
 */
package com.lansano.otpublishers.headless.cmp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ButtonFactory
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorListProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.BackButtonProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.BannerProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ColorHelper
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.FontProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.LinkFactory
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.LinkProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.LogoProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.SdkListProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.SearchBarProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorsHeaderProperty
import org.json.JSONException
import org.json.JSONObject

/**
 * uiMode is passed with every base and Dark-suffixed colour pair to ColorHelper.getColorForMode
 * and to ButtonFactory and LinkFactory, so one parser instance yields properties for a single
 * mode; context is used only to open preferences and to create PcDataParser instances.
 */
class CmpUiPropertyParser(@JvmField val uiMode: Int, @JvmField val context: Context) {

    /**
     * Returns null when no banner data is stored or the stored string has length 1 or less, and an
     * empty BannerProperty when the JSON lacks bannerUIData. Otherwise it returns a filled
     * property. A malformed stored string makes the JSONObject constructor throw JSONException,
     * which is not caught here. isGeneralVendor switches between two styles. When true, it adds
     * the close button and a border colour for the preferences button. When false, it hides
     * missing buttons, parses link buttons and applies layout and focus styling.
     */
    fun parseBannerData(isGeneralVendor: Boolean): BannerProperty? {
        val bannerProperty = BannerProperty()
        var isMultiProfileEnabled = false
        var preferences: SharedPreferences? = null
        // Default-user preferences; the active profile id is always read from here, and banner
        // data is read from here unless multi-profile replaces it below.
        var sharedPreferences: SharedPreferences = context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                Context.MODE_PRIVATE
        )
        var multiProfilePreference: SharedPreferences

        // Both branches read the multi-profile flag, defaulting to false, from the factory's
        // preferences. They differ in the wrapper they build: MultiProfilePreferences when CMP is
        // enabled, ProfilePreferences otherwise.
        if (CmpConfig.isCmpEnabled) {
            val preferencesFactory: PreferencesFactory = if (CmpConfig.isCmpEnabled) {
                PreferencesFactory(
                        context,
                        ".OT_CMP_DEFAULT_USER",
                        Context.MODE_PRIVATE
                )
            } else {
                PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
            }
            multiProfilePreference = preferencesFactory.getPreferences()
            if (PreferenceHelper.getBoolean(false,
                            multiProfilePreference,
                            "OT_ENABLE_MULTI_PROFILE")) {
                isMultiProfileEnabled = true
                // A missing id becomes the empty string, which is passed on to the wrapper
                // unchanged.
                val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                preferences = MultiProfilePreferences(context, sharedPreferences, activeProfileId)
            }
        } else {
            val preferencesFactory: PreferencesFactory = if (CmpConfig.isCmpEnabled) {
                PreferencesFactory(
                        context,
                        ".OT_CMP_DEFAULT_USER",
                        Context.MODE_PRIVATE
                )
            } else {
                PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
            }
            multiProfilePreference = preferencesFactory.getPreferences()
            if (PreferenceHelper.getBoolean(false,
                            multiProfilePreference,
                            "OT_ENABLE_MULTI_PROFILE")) {
                isMultiProfileEnabled = true
                val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                preferences = ProfilePreferences(context, sharedPreferences, activeProfileId)
            }
        }

        // When multi-profile is on, preferences was set in the block above, so the !! holds;
        // banner data is then read through the profile-scoped wrapper rather than the default-user
        // file.
        if (CmpConfig.isCmpEnabled && isMultiProfileEnabled) {
            sharedPreferences = preferences!!
        } else if (isMultiProfileEnabled) {
            sharedPreferences = preferences!!
        }

        val bannerData = sharedPreferences.getString("OT_CMP_BANNER_DATA", null)
        // The length check rejects the empty string and one-character values; for example a stored
        // "{}" (length 2) passes and yields a BannerProperty with only defaults.
        if (bannerData != null && bannerData.length > 1) {
            val topLevel = JSONObject(bannerData)
            // Missing bannerUIData returns the still-empty property, not null, so callers can tell
            // "nothing stored" (null) from "stored but no UI section".
            val uiData = topLevel.optJSONObject("bannerUIData") ?: return bannerProperty
            if (uiData.has("buttons")) {
                val btns = uiData.getJSONObject("buttons")
                // hasShowPrefs is reused for each button in turn. Each button's show flag becomes
                // "true" only when its key is present. Example: buttons holding only acceptAll
                // gives acceptAll show "true", and rejectAll and showPreferences show "false". For
                // a non-general vendor those two also get visibility GONE.
                var hasShowPrefs = false
                if (btns.has("acceptAll")) {
                    val acceptAllBtn = btns.getJSONObject("acceptAll")
                    bannerProperty.acceptAllButton = ButtonFactory.parseButton(uiMode, acceptAllBtn)
                    hasShowPrefs = true
                } else {
                    hasShowPrefs = false
                    if (!isGeneralVendor) {
                        bannerProperty.acceptAllButton.visibility = View.GONE
                    }
                }
                bannerProperty.acceptAllButton.show = hasShowPrefs.toString()
                if (btns.has("rejectAll")) {
                    val rejectAllBtn = btns.getJSONObject("rejectAll")
                    bannerProperty.rejectAllButton = ButtonFactory.parseButton(uiMode, rejectAllBtn)
                    hasShowPrefs = true
                } else {
                    hasShowPrefs = false
                    if (!isGeneralVendor) {
                        bannerProperty.rejectAllButton.visibility = View.GONE
                    }
                }
                bannerProperty.rejectAllButton.show = hasShowPrefs.toString()

                if (btns.has("showPreferences")) {
                    val prefBtns = btns.getJSONObject("showPreferences")
                    val pref = ButtonFactory.parseButton(uiMode, prefBtns)
                    // showAsLink is overwritten only when the key exists, so otherwise whatever
                    // ButtonFactory produced is kept.
                    if (prefBtns.has("showAsLink")) {
                        pref.showAsLink = prefBtns.optBoolean("showAsLink").toString()
                    }
                    val prefTextColor = ColorHelper.getColorForMode(
                            prefBtns.optString("textColor"),
                            uiMode,
                            prefBtns.optString("textColorDark")
                    )
                    // For general vendors the preferences button border takes its resolved text
                    // colour, e.g. textColor "#FFFFFF" in light mode gives borderColor "#FFFFFF".
                    if (isGeneralVendor) {
                        pref.borderColor = prefTextColor
                    }
                    bannerProperty.showPreferencesButton = pref
                    // The vendor list button starts from the show preferences button styling
                    if (btns.has("vendorList")) {
                        bannerProperty.vendorListButton = ButtonFactory.parseButton(uiMode, prefBtns)
                    } else {
                        bannerProperty.vendorListButton.visibility = View.GONE
                    }
                    hasShowPrefs = true
                } else {
                    hasShowPrefs = false
                    if (!isGeneralVendor) {
                        bannerProperty.showPreferencesButton.visibility = View.GONE
                    }
                }
                bannerProperty.showPreferencesButton.show = hasShowPrefs.toString()

                // Text, text colour, background colour and position come from the vendorList
                // object itself. Every other field keeps what was parsed from showPreferences
                // above. When showPreferences is absent, these four fields are set on the default
                // vendor list button.
                if (btns.has("vendorList")) {
                    val vendorsListData = btns.getJSONObject("vendorList")
                    bannerProperty.vendorListButton.text = vendorsListData.optString("text")
                    bannerProperty.vendorListButton.textColor = ColorHelper.getColorForMode(
                        vendorsListData.optString("textColor"), uiMode, vendorsListData.optString("textColorDark"))
                    bannerProperty.vendorListButton.backgroundColor = ColorHelper.getColorForMode(
                        vendorsListData.optString("color"), uiMode, vendorsListData.optString("colorDark"))
                    bannerProperty.vendorListButton.position = vendorsListData.optInt("position")
                }
                // General vendors get the close button; other vendors get link buttons from
                // PcDataParser, and their vendor list button is hidden again when the key is
                // absent, even if showPreferences did not run.
                if (isGeneralVendor) {
                    applyCloseButton(bannerProperty, btns)
                } else {
                    val pcDataParser = PcDataParser(uiMode, context)
                    bannerProperty.linkButtons = pcDataParser.parseLinkButtons(btns)
                    if (!btns.has("vendorList")) {
                        bannerProperty.vendorListButton.visibility = View.GONE
                    }
                }
                // Runs for both vendor types and only does work when buttons contains vendorList.
                applyVendorListLink(bannerProperty, btns)
            }
            // When the general section is absent, no background, layout, accessibility label or
            // focus styling is applied.
            val generalSettings = uiData.optJSONObject("general")
            if (generalSettings != null) {
                bannerProperty.backgroundColor = ColorHelper.getColorForMode(
                        generalSettings.optString("backgroundColor"),
                        uiMode,
                        generalSettings.optString("backgroundColorDark")
                )
                // Each has() guard keeps the BannerProperty default when the key is missing;
                // getString cannot fail here because the key was just checked.
                if (generalSettings.has("layoutHeight")) {
                    bannerProperty.layoutHeight = generalSettings.optString("layoutHeight")
                }

                if (generalSettings.has("bannerLinkScreenReaderAriaLabel")) {
                    bannerProperty.bannerLinkScreenReaderAriaLabel =
                            generalSettings.getString("bannerLinkScreenReaderAriaLabel")
                }

                if (generalSettings.has("openNewViewAriaLabel")) {
                    bannerProperty.openNewViewAriaLabel =
                            generalSettings.getString("openNewViewAriaLabel")
                }
                if (generalSettings.has("bannerLandingDescription")) {
                    bannerProperty.bannerLandingDescription =
                            generalSettings.getString("bannerLandingDescription")
                }
                if (generalSettings.has("linkRoleLabel")) {
                    bannerProperty.linkRoleLabel =
                            generalSettings.getString("linkRoleLabel")
                }

                // Layout, focus colours, border colours and description placement are applied only
                // for non-general vendors, after the buttons are parsed, since they modify those
                // button objects.
                if (!isGeneralVendor) {
                    val hasShowBorder = generalSettings.optBoolean("buttonBorderShow")
                    if (generalSettings.has("layout")) {
                        bannerProperty.layout = generalSettings.optString("layout")
                    }

                    // The same focus colour goes to all five buttons, including
                    // linkButtons.button; linkButtons is only replaced by parsed data when the
                    // buttons section existed above.
                    if (generalSettings.has("buttonFocusColor")) {
                        val focusColor = generalSettings.optString("buttonFocusColor")
                        bannerProperty.acceptAllButton.focusColor = focusColor
                        bannerProperty.rejectAllButton.focusColor = focusColor
                        bannerProperty.showPreferencesButton.focusColor = focusColor
                        bannerProperty.vendorListButton.focusColor = focusColor
                        bannerProperty.linkButtons.button.focusColor = focusColor
                    }

                    if (generalSettings.has("buttonFocusTextColor")) {
                        val focusTxtColor = generalSettings.optString("buttonFocusTextColor")
                        bannerProperty.acceptAllButton.focusTextColor = focusTxtColor
                        bannerProperty.rejectAllButton.focusTextColor = focusTxtColor
                        bannerProperty.showPreferencesButton.focusTextColor = focusTxtColor
                        bannerProperty.linkButtons.button.focusTextColor = focusTxtColor
                        bannerProperty.vendorListButton.focusTextColor = focusTxtColor

                        // Border colours are set only when buttonBorderShow is true and
                        // buttonFocusTextColor is present. In that case each button's border
                        // copies its own text colour, and the focus border takes the focus text
                        // colour.
                        if (hasShowBorder) {
                            bannerProperty.acceptAllButton.focusBorderColor = focusTxtColor
                            bannerProperty.rejectAllButton.focusBorderColor = focusTxtColor
                            bannerProperty.showPreferencesButton.focusBorderColor = focusTxtColor
                            bannerProperty.linkButtons.button.focusBorderColor = focusTxtColor
                            bannerProperty.vendorListButton.focusBorderColor = focusTxtColor

                            if (bannerProperty.acceptAllButton.textColor != null) {
                                bannerProperty.acceptAllButton.borderColor = bannerProperty.acceptAllButton.textColor
                            }
                            if (bannerProperty.rejectAllButton.textColor != null) {
                                bannerProperty.rejectAllButton.borderColor = bannerProperty.rejectAllButton.textColor
                            }
                            if (bannerProperty.showPreferencesButton.textColor != null) {
                                bannerProperty.showPreferencesButton.borderColor = bannerProperty.showPreferencesButton.textColor
                            }

                            val linkButtonColor: String? =
                                    bannerProperty.linkButtons.button.textColor
                            // The link button is additionally skipped when its text colour is
                            // empty, while the other buttons only need a non-null text colour.
                            if (linkButtonColor != null && linkButtonColor.isNotEmpty()) {
                                bannerProperty.linkButtons.button.borderColor =
                                        bannerProperty.linkButtons.button.textColor
                            }
                            if (bannerProperty.vendorListButton.textColor != null) {
                                bannerProperty.vendorListButton.borderColor = bannerProperty.vendorListButton.textColor
                            }
                        }
                    }
                    if ((generalSettings != null) && generalSettings.has("additionalDescriptionPlacement")) {
                        bannerProperty.additionalDescriptionPlacement = generalSettings.getString("additionalDescriptionPlacement")
                    }
                }
            }

            // showLogo becomes "true" only for a non-empty url, but the url is stored even when
            // empty; with no url key the LogoProperty keeps its defaults.
            if (uiData.has("logo")) {
                val logoData = uiData.getJSONObject("logo")
                val logoUiProperty = LogoProperty()
                if (logoData.has("url")) {
                    val url = logoData.getString("url")
                    if (!StringUtils.isNullOrEmpty(url)) {
                        logoUiProperty.showLogo = "true"
                    }
                    logoUiProperty.url = url
                }
                bannerProperty.logo = logoUiProperty
            }
            // Each summary text is parsed only when its key exists; a present key whose value is
            // not an object makes getJSONObject throw.
            uiData.optJSONObject("summary")?.let { summaryData ->
                if (summaryData.has("title")) {
                    bannerProperty.title = ButtonFactory.parseText(uiMode, summaryData.getJSONObject("title"))
                }
                if (summaryData.has("description")) {
                    bannerProperty.description =  ButtonFactory.parseText(uiMode, summaryData.getJSONObject("description"))
                }
                if (summaryData.has("dpdTitle")) {
                    bannerProperty.dpdTitle =
                            ButtonFactory.parseText(uiMode, summaryData.getJSONObject("dpdTitle"))
                }
                if (summaryData.has("dpdDescription")) {
                    bannerProperty.dpdDescription =
                            ButtonFactory.parseText(uiMode, summaryData.getJSONObject("dpdDescription"))
                }
                if (summaryData.has("additionalDescription")) {
                    bannerProperty.additionalDescription =
                            ButtonFactory.parseText(uiMode, summaryData.getJSONObject("additionalDescription"))
                }
            }
            // Receives the whole bannerUIData object, so the policy link is looked up under
            // bannerUIData.links, not under buttons.
            applyPolicyLink(bannerProperty, uiData)
            return bannerProperty
        }
        return null
    }

    /**
     * Fills a VendorListProperty from pcUIData and vendorListUIData; either section may be
     * missing, and its fields then keep their defaults. When pcUIData exists, its general and
     * purposeTree.styling objects are required. When vendorListUIData exists, its general object
     * is required. A missing required object throws JSONException to the caller.
     */
    fun parseConsentPageData(
            pcDataObject: JSONObject,
            vendorsData: JSONObject,
            generalVendor: Boolean
    ): VendorListProperty {
        val buttonUiProperty = VendorListProperty()

        val pcUiData = pcDataObject.optJSONObject("pcUIData")
        val vendorsUiData = vendorsData.optJSONObject("vendorListUIData")
        val pcUiProperty = PcUiProperty()

        // Inside this run block unqualified optString calls read from pcUIData.general, while the
        // styling, filter and buttons objects are named explicitly.
        if(null != pcUiData) {
            pcUiData.getJSONObject("general").run {
                buttonUiProperty.backgroundColor = ColorHelper.getColorForMode(optString("backgroundColor"), uiMode, optString("backgroundColorDark"))
                buttonUiProperty.lineBreakColor = ColorHelper.getColorForMode(optString("lineBreakColor"), uiMode, optString("lineBreakColorDark"))
                buttonUiProperty.toggleActiveColor = ColorHelper.getColorForMode(optString("toggleActiveColor"), uiMode, optString("toggleActiveColorDark"))
                buttonUiProperty.toggleInactiveColor = ColorHelper.getColorForMode(optString("toggleInactiveColor"), uiMode, optString("toggleInactiveColorDark"))
                buttonUiProperty.filterTitleLabel = optString("filterTitleLabel", "Filter List")
                // text collects the resolved item title colour and stays "" when styling has no
                // itemTitle; every title, item and vendor colour below is taken from it.
                pcUiData.getJSONObject("purposeTree").getJSONObject("styling").let { styling ->
                    var text = ""
                    if (styling.has("itemTitle")) {
                        val itemTitleData = styling.getJSONObject("itemTitle")
                        text =

                                        TextProperty().run {
                                            itemTitleData.optString("textColor").let {
                                                textColor = ColorHelper.getColorForMode(it, uiMode, itemTitleData.optString("textColorDark"))
                                                itemTitleData.optString("textAlign").let { textAlign ->
                                                    textAlignment = TextStyleHelper.getTextAlignment(textAlign)
                                                }
                                            }
                                            // The font size stored in pcUiProperty.itemTitle is
                                            // what the companion builders later copy into each new
                                            // TextProperty.
                                            fontProperty.fontSize = itemTitleData.optString("fontSize")
                                            this
                                        }.also { pcUiProperty.itemTitle = it }.textColor.toString()
                        // Uses the item title colour and font size; the text is shown only when
                        // allowAllConsentText is non-empty.
                        buttonUiProperty.allowAllConsentProperty = buildTextProperty(pcUiProperty, text, optString("allowAllConsentText"))
                    }
                    // Buttons are only read when a filter object exists, because the apply and
                    // close texts come from it.
                    pcUiData.optJSONObject("filter")?.let { filterData ->
                        buttonUiProperty.filterOnColor = ColorHelper.getColorForMode(filterData.optString("onColor"), uiMode, filterData.optString("onColorDark"))
                        buttonUiProperty.filterColor = ColorHelper.getColorForMode(filterData.optString("color"), uiMode, filterData.optString("colorDark"))
                        pcUiData.optJSONObject("buttons")?.run {
                            if (has("savePreferencesButton")) {
                                val savePrefJsonObject = getJSONObject("savePreferencesButton")
                                // put replaces the text key in the same nested JSONObject, so the
                                // order matters. The save button is parsed first with its own
                                // text. The apply button is parsed with filterApplyText,
                                // defaulting to "Apply", and the close property is built with
                                // filterCloseText.
                                buttonUiProperty.savePreferencesButton = ButtonFactory.parseButton(uiMode, savePrefJsonObject)
                                savePrefJsonObject.put("text", filterData.optString("filterApplyText", "Apply"))
                                buttonUiProperty.filterApplyButton = ButtonFactory.parseButton(uiMode, savePrefJsonObject)
                                savePrefJsonObject.put("text", filterData.optString("filterCloseText"))
                                buttonUiProperty.filterCloseProperty = buildTextPropertyFromJson(pcUiProperty, text, savePrefJsonObject)
                            }

                            // The back button is built directly here: colour mode-resolved from
                            // color and colorDark, and voice-over text from backBtnVoiceOverText.
                            if (has("backButton")) {
                                val backBtn = getJSONObject("backButton")
                                buttonUiProperty.backButton = BackButtonProperty().apply {
                                    color = ColorHelper.getColorForMode(backBtn.optString("color"), uiMode, backBtn.optString("colorDark"))
                                    voiceOverText = backBtn.optString("backBtnVoiceOverText")
                                }
                            }
                        }
                    }
                    buttonUiProperty.titleTextColor = text
                    buttonUiProperty.itemTextColor = text
                    buttonUiProperty.titleTextProperty = buildTextPropertyNoText(pcUiProperty, text)
                    buttonUiProperty.itemTextProperty = buildTextPropertyNoText(pcUiProperty, text)
                    buttonUiProperty.vendorTextColor = text

                    // The vendors header title gets the item title colour only when one was
                    // parsed; its text is set later from vendorListUIData.
                    buttonUiProperty.vendorsHeader = VendorsHeaderProperty().apply {
                        TextProperty().apply {
                            pcUiProperty.itemTitle.textColor?.let { itemTitleColor ->
                                textColor = itemTitleColor
                            }
                        }.also { titleProperty = it }
                    }

                    // Defaults apply when the keys are missing from pcUIData.general: "Vendor's
                    // Type" and "Purposes".
                    buttonUiProperty.vendorsTypeHeader = optString("vendorsTypeHeader", "Vendor's Type")
                    buttonUiProperty.purposesHeader = optString("purposesHeader", "Purposes")
                }
            }
        }
        // Inside this block unqualified optString calls read from vendorListUIData.general, except
        // inside the nested searchBar run, where they read from the searchBar object.
        if(null != vendorsUiData) {
            vendorsUiData.getJSONObject("general").run {
                optJSONObject("searchBar")?.run {
                    // noResultsText is read from the searchBar object after parseSearchBar builds
                    // the colours and placeholder.
                    buttonUiProperty.searchBar = parseSearchBar(uiMode, this).apply {
                        noResultsText = optString("searchNoResultsFoundText")
                    }
                }

                buttonUiProperty.pageHeaderTitle = optString("pageHeaderTitle")
                // pageHeaderTitle also becomes the vendors header title text; this@run points back
                // to the general object.
                buttonUiProperty.vendorsHeader.apply {
                    titleProperty.apply {
                        text = this@run.optString("pageHeaderTitle")
                    }
                }
                buttonUiProperty.iabVendorsTitle = optString("iabVendorsTitle")
                buttonUiProperty.googleVendorsTitle = optString("googleVendorsTitle")
                buttonUiProperty.generalVendorsTitle = optString("generalVendorsTitle")
                // Only non-general vendor lists get the filter title (default "Filter Vendor
                // List") and a filter icon, which is visible only when showFilterIcon is true.
                if (!generalVendor) {
                    buttonUiProperty.filterVendorListTitle = optString("filterVendorListTitle", "Filter Vendor List")
                    buttonUiProperty.filterIcon.visibility = if(optBoolean("showFilterIcon")) View.VISIBLE else View.GONE
                }

            }
        }

        return buttonUiProperty
    }

    /**
     * Same shape as parseConsentPageData, but reads only pcUIData and delegates text and
     * back-button parsing to PcDataParser. Without pcUIData or its general object, the defaults
     * are returned. Once general exists, purposeTree.styling is required, and headerTitle is also
     * required when itemTitle is present.
     */
    fun parseSdkListData(pcDataObject: JSONObject): SdkListProperty {
        val sdkList = SdkListProperty()

        val pcUiData = pcDataObject.optJSONObject("pcUIData")
        val pcDataParser = PcDataParser(uiMode, context)
        val pcUiProperty = PcUiProperty()

        if(null != pcUiData) {
            if(pcUiData.has("general")) {
                pcUiData.getJSONObject("general").run {
                    sdkList.backgroundColor = ColorHelper.getColorForMode(optString("backgroundColor"), uiMode, optString("backgroundColorDark"))
                    sdkList.lineBreakColor = ColorHelper.getColorForMode(optString("lineBreakColor"), uiMode, optString("lineBreakColorDark"))
                    sdkList.filterSdkListTitle = optString("filterSDKListTitle", "Filter SDK List")
                    sdkList.purposesHeader = optString("purposesHeader", "Purposes")
                    // General keys fill the background, line-break colour, filter title (default
                    // "Filter SDK List"), purposes header and filter aria label.
                    sdkList.filterAccessibility.filterAriaLabel = optString("filterAriaLabel")

                    // Unlike the vendor list, the search bar object is taken directly from
                    // pcUIData.
                    pcUiData.optJSONObject("searchBar")?.let {
                        sdkList.searchBar = parseSearchBar(uiMode, it).apply {
                            noResultsText = it.optString("searchNoResultsFoundText")
                        }
                    }

                    sdkList.filterTitleLabel = optString("filterTitleLabel", "Filter List")

                    pcUiData.getJSONObject("purposeTree").getJSONObject("styling").let { styling ->
                        var text = ""

                        // text receives the item title colour, and stays "" without itemTitle, for
                        // the title, item and allow-all properties.
                        if (styling.has("itemTitle")) {
                            // Set the itemTitle and its color to text variable
                            text =
                                    pcDataParser.parseTextProperty(styling.getJSONObject("itemTitle")).run {
                                        pcUiProperty.itemTitle = this
                                        textColor.toString()
                                    }

                            // The header title is fully parsed into a temporary TextProperty so
                            // that its resolved colour can feed buildTextPropertyNoText.
                            styling.getJSONObject("headerTitle").run {
                                TextProperty().apply {

                                    pcDataParser.applyTextProperty(this@run, this)
                                    getString("text")?.let {
                                        // Storing the header text
                                        this.text = it
                                    }

                                }.also {
                                    // Only the header title color is passed on
                                    sdkList.headerTitleProperty =
                                            buildTextPropertyNoText(pcUiProperty, it.textColor.toString())
                                }
                            }
                            // Shown only when allowAllConsentText is non-empty; colour and font
                            // size come from the item title.
                            sdkList.allowAllConsentProperty =
                                    buildTextProperty(pcUiProperty, text, optString("allowAllConsentText"))
                        }

                        // sdkListText, interaction, active and inactive texts become "" when the
                        // keys are missing from their objects.
                        if (styling.has("itemDetailsLinks")) {
                            styling.getJSONObject("itemDetailsLinks").let {
                                sdkList.sdkListText = it.optString("sdkListText")
                            }
                        }
                        if (styling.has("itemDetailsConsentCheckboxInfo")) {
                            styling.getJSONObject("itemDetailsConsentCheckboxInfo").let {
                                sdkList.interactionChoiceText = it.optString("interactionChoiceText")
                                sdkList.activeText = it.optString("activeText")
                                sdkList.inactiveText = it.optString("inActiveText")
                            }
                        }
                        // Colours and selected or unselected aria labels come from the filter
                        // object; without one they keep their defaults.
                        pcUiData.optJSONObject("filter")?.let {

                            sdkList.filterOnColor = ColorHelper.getColorForMode(it.optString("onColor"), uiMode, it.optString("onColorDark"))
                            sdkList.filterColor = ColorHelper.getColorForMode(it.optString("color"), uiMode, it.optString("colorDark"))

                            sdkList.filterAccessibility.selectedAriaLabel = it.optString("filterSelectedAriaLabel")
                            sdkList.filterAccessibility.unselectedAriaLabel = it.optString("filterUnSelectedAriaLabel")


                        }

                        pcUiData.optJSONObject("buttons")?.run {
                            if (has("savePreferencesButton")) {
                                val  applyJSONObject = getJSONObject("savePreferencesButton")
                                // Without a filter object the value put is null, and org.json's
                                // put then removes the text key. The apply button is then parsed
                                // with no text, and buildTextPropertyFromJson leaves the close
                                // text unset.
                                applyJSONObject.put("text", pcUiData.optJSONObject("filter")?.optString("filterApplyText"))
                                sdkList.filterApplyButton = ButtonFactory.parseButton(uiMode, applyJSONObject)
                                applyJSONObject.put("text", pcUiData.optJSONObject("filter")?.optString("filterCloseText"))
                                sdkList.filterCloseProperty = buildTextPropertyFromJson(pcUiProperty, text, applyJSONObject)
                            }

                            if (has("backButton")) {
                                val backBtn = getJSONObject("backButton")
                                // An empty backButton object is skipped, so the default back
                                // button stays in place.
                                if(!JsonUtils.isNullOrEmpty(backBtn)) {
                                    sdkList.backButton = pcDataParser.parseBackButton(backBtn)
                                }
                            }
                        }
                        // Title and item colours, and both text properties, come from the item
                        // title colour even when buttons or filter were absent.
                        sdkList.titleTextColor = text
                        sdkList.itemTextColor = text
                        sdkList.titleTextProperty = buildTextPropertyNoText(pcUiProperty, text)
                        sdkList.itemTextProperty = buildTextPropertyNoText(pcUiProperty, text)

                    }
                }
            }
        }

        return sdkList
    }

    /**
     * Looks for links.policyLink inside the given object. When it exists, the parsed LinkProperty
     * is stored on the banner, and its parsed text also becomes the policy link's linkLabel. A
     * JSONException while parsing is logged and leaves the banner's policy link unchanged.
     */
    fun applyPolicyLink(bannerProperty: BannerProperty, btns: JSONObject) {
        if (btns.has("links")) {
            val links = btns.getJSONObject("links")
            if (links != null && links.has("policyLink")) {
                val policyLinkData = links.getJSONObject("policyLink")
                try {
                    val linkProperty =
                        CmpUiPropertyParser.parsePolicyLink(uiMode, policyLinkData)
                    bannerProperty.setPolicyLink(linkProperty)
                    val policyText: String? = linkProperty.getLinkText().getText()
                    // linkLabel is overwritten only when the link text has non-null text.
                    if (policyText != null) {
                        bannerProperty.getLinks().getPolicyLink().linkLabel = policyText
                    }
                } catch (e: JSONException) {
                    OTLogger.error("OneTrust", "Error parsing policy link property: " + e.message)
                }
            }
        }
    }

    /**
     * Builds the vendor list link from buttons.vendorList. Its text is textNonIAB, or text when
     * textNonIAB is empty. Example: textNonIAB "" and text "Vendors" give link text "Vendors" and
     * show "true". With both empty, the text is "" and show is left as LinkFactory set it.
     */
    fun applyVendorListLink(bannerProperty: BannerProperty, btns: JSONObject) {
        if (btns.has("vendorList")) {
            val vendorsListData = btns.getJSONObject("vendorList")
            try {
                val linkProperty =
                    LinkFactory.parseLinkType(
                        uiMode,
                        vendorsListData
                    )
                var policyText = vendorsListData.optString("textNonIAB", "")
                val vendorsLinkText = vendorsListData.optString("text", "")

                if (StringUtils.isNullOrEmpty(policyText)) {
                    policyText = vendorsLinkText
                }
                linkProperty.getLinkText().setText(policyText)

                // show is only ever forced to "true" here, never to "false".
                if (!StringUtils.isNullOrEmpty(policyText)) {
                    linkProperty.setShow("true")
                }
                // Stored on the banner even when the text is empty.
                bannerProperty.setVendorListLink(linkProperty)

            } catch (e: JSONException) {
                OTLogger.error("OneTrust", "Error parsing vendor list link property: " + e.message)
            }
        }
    }

    /**
     * Builds the close button from buttons.closeButton; only called for general vendors. The same
     * mode-resolved imgcolor goes to the link and its image. A JSONException is logged, and the
     * banner then keeps its previous close button.
     */
    fun applyCloseButton(bannerProperty: BannerProperty, btns: JSONObject) {
        if (btns.has("closeButton")) {
            val closeButtonData = btns.getJSONObject("closeButton")
            try {
                val linkProperty =
                    LinkFactory.parseCloseButton(
                        uiMode,
                        closeButtonData
                    )
                // setDefaults runs before the overrides below, so the colour, title text and
                // voice-over text set afterwards take precedence.
                linkProperty.setDefaults()
                val crossColor = ColorHelper.getColorForMode(closeButtonData.optString("imgcolor"), uiMode, closeButtonData.optString("imgcolorDark"))
                linkProperty.setColor(crossColor)
                val crossText = closeButtonData.optString("text")
                linkProperty.title.setText(crossText)
                linkProperty.getImageProperty().setColor(crossColor)
                linkProperty.getImageProperty().setVoiceOverText(closeButtonData.optString("closeBtnVoiceOverText"))
                // Inverts the text show flag
                if (java.lang.Boolean.parseBoolean(linkProperty.title.getShow())) {
                    linkProperty.title.setShow("false")
                    linkProperty.updateVisibility()
                } else {
                    linkProperty.title.setShow("true")
                }
                bannerProperty.setCloseButton(linkProperty)
            } catch (e: JSONException) {
                OTLogger.error("OneTrust", "Error parsing close button property: " + e.message)
            }
        }
    }

    companion object {

        /**
         * Creates a new TextProperty with the given colour and only the item title font size,
         * copied into a fresh FontProperty. A null size leaves the FontProperty default. The text
         * is set and show becomes "true" only when allowAllTxt is non-empty.
         */
        @JvmStatic
        fun buildTextProperty(
            pcUiProperty: PcUiProperty,
            text: String,
            allowAllTxt: String
        ) =
            TextProperty().apply {
                textColor = text
                fontProperty = FontProperty().apply {
                    pcUiProperty.itemTitle.fontProperty.fontSize?.let { size ->
                        fontSize = size
                    }
                }
                if (!StringUtils.isNullOrEmpty(allowAllTxt)) {
                    show = "true"
                    this.text = allowAllTxt
                }
            }

        /**
         * Same colour and font-size copy as buildTextProperty, without text or show flag; used
         * where only styling is needed.
         */
        @JvmStatic
        fun buildTextPropertyNoText(
            pcUiProperty: PcUiProperty,
            text: String
        ) =
            TextProperty().apply {
                textColor = text
                fontProperty = FontProperty().apply {
                    pcUiProperty.itemTitle.fontProperty.fontSize?.let { size ->
                        fontSize = size
                    }
                }
            }

        /**
         * Text comes from the JSON's text key when present, "" if that value is JSON null. Without
         * the key the text stays at its default, which is the case after a put of null removed it.
         */
        @JvmStatic
        fun buildTextPropertyFromJson(
            pcUiProperty: PcUiProperty,
            text: String,
            applyObject: JSONObject
        ) =
            TextProperty().apply {
                textColor = text
                fontProperty = FontProperty().apply {
                    pcUiProperty.itemTitle.fontProperty.fontSize?.let { size ->
                        fontSize = size
                    }
                }
                if (applyObject.has("text")) {
                    this.text = applyObject.optString("text", "")
                }
            }

        /**
         * Builds a policy link from url, show, parsed text and voice-over text. url is set only
         * when present. show is "true" unless a show key says otherwise, and a non-boolean show
         * value gives "false" through optBoolean.
         */
        @JvmStatic
        fun parsePolicyLink(
            uiMode: Int,
            policyLinkData: JSONObject
        ): LinkProperty {
            val linkProperty = LinkProperty()

            if (policyLinkData.has("url")) {
                val url: String = policyLinkData.getString("url")
                linkProperty.setUrl(url)
            }

            // Shown by default when no show flag is given
            if (policyLinkData.has("show")) {
                val showLinkText = policyLinkData.optBoolean("show")
                linkProperty.setShow(showLinkText.toString())
            } else {
                linkProperty.setShow("true")
            }
            // A failing text parse is logged and the link is still returned with its url, show
            // flag and voice-over text.
            try {
                linkProperty.setLinkText(
                    ButtonFactory.parseText(
                        uiMode,
                        policyLinkData
                    )
                )
            } catch (e: JSONException) {
                OTLogger.error("OneTrust", "Error parsing link text property: " + e.message)
            }
            // optString yields "" when linkVoiceOverText is absent.
            linkProperty.setVoiceOverText(policyLinkData.optString("linkVoiceOverText"))
            return linkProperty
        }

        /**
         * Static so that both parse methods can call it with their own uiMode. Colours are set
         * only when their base keys exist. Otherwise the SearchBarProperty defaults remain.
         */
        @JvmStatic
        fun parseSearchBar(
            uiMode: Int,
            searchBarPropertyData: JSONObject
        ): SearchBarProperty {
            val searchBarProperty = SearchBarProperty()
            if (searchBarPropertyData.has("textColor")) {
                val searchText = ColorHelper.getColorForMode(
                    searchBarPropertyData.optString("textColor"),
                    uiMode,
                    searchBarPropertyData.optString("textColorDark")
                )
                // Text and icon colors all use the search text color
                searchBarProperty.textColor = searchText
                searchBarProperty.searchIconColor = searchText
                searchBarProperty.closeIconColor = searchText
                searchBarProperty.hintTextColor = searchText
            }
            // The background is mode-resolved like the text colour, and only when backgroundColor is
            // present.
            if (searchBarPropertyData.has("backgroundColor")) {
                val backgroundColor = ColorHelper.getColorForMode(
                    searchBarPropertyData.optString("backgroundColor"),
                    uiMode,
                    searchBarPropertyData.optString("backgroundColorDark")
                )
                searchBarProperty.backgroundColor = backgroundColor
            }
            // placeholderText is always assigned, becoming "" when searchPlaceholderText is
            // absent.
            searchBarProperty.placeholderText = searchBarPropertyData.optString("searchPlaceholderText")
            return searchBarProperty
        }
    }
}
