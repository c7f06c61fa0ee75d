/*
 * Overlays app theme values onto properties parsed from the stored data, field by field, through
 * one rule in pick: a non-null, non-empty theme string replaces the data's value, and anything
 * else keeps it. Each merge writes into the payload object and returns that same object, reading
 * the theme without changing it. Nested texts, buttons, fonts and search bars go through the same
 * helpers. A null theme returns the payload unchanged, except that mergePolicyLink can still apply
 * the decoration colour. The Prompt and vendor-detail variants also accept a null payload and then
 * return the theme's own object.
 */
package com.lansano.otpublishers.headless.cmp.ui.uiproperty

import android.view.View
import com.lansano.otpublishers.headless.Internal.StringUtils

/**
 * Merges theme properties with the ones parsed from the stored data: a theme value wins where it is
 * non-empty, otherwise the data's value stays. Visibility, show flags, positions, URLs and labels
 * always come from the data. The data's property is updated and returned.
 */
class ThemeMerger {

    companion object {

        /**
         * Example: theme "#000000" and data "#FFFFFF" give "#000000"; a theme value of "" or null
         * gives "#FFFFFF". An empty theme string therefore can never clear a data value.
         */
        private fun pick(themeValue: String?, payloadValue: String?): String? =
            if (!StringUtils.isNullOrEmpty(themeValue)) themeValue else payloadValue

        /**
         * fontStyle marks "not set" with -1 instead of an empty string. A theme style of -1 leaves
         * the data's style, and any other value, such as Typeface.BOLD (1), replaces it.
         */
        private fun mergeFont(theme: FontProperty?, payload: FontProperty): FontProperty {
            if (theme == null) return payload
            payload.fontSize = pick(theme.fontSize, payload.fontSize)
            payload.fontFamily = pick(theme.fontFamily, payload.fontFamily)
            payload.customFontName = pick(theme.customFontName, payload.customFontName)
            if (theme.fontStyle != -1) payload.fontStyle = theme.fontStyle
            return payload
        }

        /**
         * Only text, colour, alignment, style name and font are overlaid. Visibility, show and url
         * stay as parsed, so show keeps the value ButtonFactory.parseText derived from the data's
         * own text even when the theme supplies text.
         */
        @JvmStatic
        fun mergeText(theme: TextProperty?, payload: TextProperty): TextProperty {
            if (theme == null) return payload
            payload.text = pick(theme.text, payload.text)
            payload.textColor = pick(theme.textColor, payload.textColor)
            payload.textAlignment = pick(theme.textAlignment, payload.textAlignment)
            payload.textStyle = pick(theme.textStyle, payload.textStyle)
            payload.fontProperty = mergeFont(theme.fontProperty, payload.fontProperty)
            return payload
        }

        /**
         * With no parsed text, the theme's own object is returned, not a copy, so later edits to
         * the result also change the theme; both null gives null.
         */
        @JvmStatic
        fun mergePromptText(theme: TextProperty?, payload: TextProperty?): TextProperty? =
            if (payload == null) theme else mergeText(theme, payload)

        /**
         * Overlays label, colours and font only; position, show flags, visibility and the focus
         * colours stay as parsed.
         */
        @JvmStatic
        fun mergeButton(theme: ButtonProperty?, payload: ButtonProperty): ButtonProperty {
            if (theme == null) return payload
            payload.text = pick(theme.text, payload.text)
            payload.textColor = pick(theme.textColor, payload.textColor)
            payload.backgroundColor = pick(theme.backgroundColor, payload.backgroundColor)
            payload.borderColor = pick(theme.borderColor, payload.borderColor)
            payload.fontProperty = mergeFont(theme.fontProperty, payload.fontProperty)
            return payload
        }

        @JvmStatic
        fun mergePromptButton(theme: ButtonProperty?, payload: ButtonProperty?): ButtonProperty? =
            if (payload == null) theme else mergeButton(theme, payload)

        /**
         * Only the link text is merged; url, show, voiceOverText, linkLabel and the QR-code
         * settings stay as parsed.
         */
        @JvmStatic
        fun mergeLink(theme: LinkProperty?, payload: LinkProperty): LinkProperty {
            if (theme == null) return payload
            payload.setLinkText(mergeText(theme.linkText, payload.linkText))
            return payload
        }

        /** As [mergeLink]; a link colour of the theme's decoration comes before the data's colour. */
        @JvmStatic
        fun mergePolicyLink(
            theme: LinkProperty?,
            payload: LinkProperty,
            textDecoration: TextDecorationProperty?
        ): LinkProperty {
            // When the theme is null, theme?.linkText?.textColor is null too, so the decoration
            // colour can still apply.
            val link = mergeLink(theme, payload)
            // Example: an empty theme link colour, decoration "#0000FF" and data "#333333" give
            // "#0000FF". A theme link colour, already applied by mergeLink, takes precedence. An
            // empty decoration colour leaves the data's colour.
            if (StringUtils.isNullOrEmpty(theme?.linkText?.textColor) && !StringUtils.isNullOrEmpty(textDecoration?.textColor)) {
                link.linkText.textColor = textDecoration?.textColor
            }
            return link
        }

        /**
         * The theme's close colour tints the icon; a theme close button with text shows the close
         * control as that text button instead of the icon.
         */
        @JvmStatic
        fun mergeCloseButton(theme: CloseButtonProperty?, payload: CloseButtonProperty): CloseButtonProperty {
            if (theme == null) return payload
            // The one theme colour tints both the control and its icon.
            payload.color = pick(theme.color, payload.color)
            payload.imageProperty.color = pick(theme.color, payload.imageProperty.color)
            payload.title = mergeText(theme.title, payload.title)
            payload.button = mergeButton(theme.button, payload.button)
            // Compared case-sensitively, unlike CloseButtonProperty.updateVisibility. A theme
            // close button defaults to show "false", so the text form switches on only when the
            // theme sets it. Otherwise the payload's visibility settings are left as they are.
            if ("true" == theme.button.show) {
                payload.showAsText = true
                payload.button.show = "true"
                // Copied as the theme's button holds it, and a new CloseButtonProperty's button is
                // GONE, so the text button is visible only when the theme's button is.
                payload.button.visibility = theme.button.visibility
                payload.imageProperty.visibility = View.GONE
            }
            return payload
        }

        /** The theme decides whether the logo shows; its URL and description come from the data. */
        @JvmStatic
        fun mergeLogo(theme: LogoProperty?, payload: LogoProperty): LogoProperty {
            if (theme == null) return payload
            // Only showLogo is overlaid; the logo's visibility is not touched here.
            payload.showLogo = pick(theme.showLogo, payload.showLogo)
            return payload
        }

        /**
         * Every search bar field, the placeholder and no-results texts included, follows pick.
         */
        private fun mergeSearchBar(theme: SearchBarProperty?, payload: SearchBarProperty): SearchBarProperty {
            if (theme == null) return payload
            payload.textColor = pick(theme.textColor, payload.textColor)
            payload.searchIconColor = pick(theme.searchIconColor, payload.searchIconColor)
            payload.closeIconColor = pick(theme.closeIconColor, payload.closeIconColor)
            payload.hintTextColor = pick(theme.hintTextColor, payload.hintTextColor)
            payload.backgroundColor = pick(theme.backgroundColor, payload.backgroundColor)
            payload.placeholderText = pick(theme.placeholderText, payload.placeholderText)
            payload.noResultsText = pick(theme.noResultsText, payload.noResultsText)
            return payload
        }

        /**
         * Besides the colours, only the listed texts, buttons, search bar and vendors header title
         * are overlaid; other fields keep the data's values. The result declared nullable is the
         * payload on every path here.
         */
        @JvmStatic
        fun mergeVendorList(theme: VendorListProperty?, payload: VendorListProperty): VendorListProperty? {
            if (theme == null) return payload
            payload.backgroundColor = pick(theme.backgroundColor, payload.backgroundColor)
            payload.lineBreakColor = pick(theme.lineBreakColor, payload.lineBreakColor)
            payload.filterOnColor = pick(theme.filterOnColor, payload.filterOnColor)
            payload.filterColor = pick(theme.filterColor, payload.filterColor)
            payload.filterSelectionColor = pick(theme.filterSelectionColor, payload.filterSelectionColor)
            payload.toggleActiveColor = pick(theme.toggleActiveColor, payload.toggleActiveColor)
            payload.toggleInactiveColor = pick(theme.toggleInactiveColor, payload.toggleInactiveColor)
            payload.toggleTrackColor = pick(theme.toggleTrackColor, payload.toggleTrackColor)
            payload.rightChevronColor = pick(theme.rightChevronColor, payload.rightChevronColor)
            payload.backButton.color = pick(theme.backButton.color, payload.backButton.color)
            payload.searchBar = mergeSearchBar(theme.searchBar, payload.searchBar)
            payload.filterNavText = mergeText(theme.filterNavText, payload.filterNavText)
            payload.titleTextProperty = mergeText(theme.titleTextProperty, payload.titleTextProperty)
            payload.allowAllConsentProperty = mergeText(theme.allowAllConsentProperty, payload.allowAllConsentProperty)
            payload.itemTextProperty = mergeText(theme.itemTextProperty, payload.itemTextProperty)
            payload.savePreferencesButton = mergeButton(theme.savePreferencesButton, payload.savePreferencesButton)
            payload.filterApplyButton = mergeButton(theme.filterApplyButton, payload.filterApplyButton)
            payload.vendorsHeader.titleProperty = mergeText(theme.vendorsHeader.titleProperty, payload.vendorsHeader.titleProperty)
            return payload
        }

        /**
         * The header and filter texts, titleTextProperty, filterAccessibility and the title and
         * item text colours are not overlaid and keep the data's values.
         */
        @JvmStatic
        fun mergeSdkList(theme: SdkListProperty?, payload: SdkListProperty): SdkListProperty? {
            if (theme == null) return payload
            payload.backgroundColor = pick(theme.backgroundColor, payload.backgroundColor)
            payload.lineBreakColor = pick(theme.lineBreakColor, payload.lineBreakColor)
            payload.filterOnColor = pick(theme.filterOnColor, payload.filterOnColor)
            payload.filterColor = pick(theme.filterColor, payload.filterColor)
            payload.selectionColor = pick(theme.selectionColor, payload.selectionColor)
            payload.backButton.color = pick(theme.backButton.color, payload.backButton.color)
            payload.searchBar = mergeSearchBar(theme.searchBar, payload.searchBar)
            payload.summaryTitle = mergeText(theme.summaryTitle, payload.summaryTitle)
            payload.summaryDescription = mergeText(theme.summaryDescription, payload.summaryDescription)
            payload.allowAllConsentProperty = mergeText(theme.allowAllConsentProperty, payload.allowAllConsentProperty)
            payload.navItem = mergeText(theme.navItem, payload.navItem)
            payload.itemTextProperty = mergeText(theme.itemTextProperty, payload.itemTextProperty)
            payload.filterApplyButton = mergeButton(theme.filterApplyButton, payload.filterApplyButton)
            return payload
        }

        /** The vendor details' style; without parsed data the theme's alone. */
        @JvmStatic
        fun mergeVendorDetail(
            theme: VendorDetailUiProperty?,
            payload: VendorDetailUiProperty?,
            textDecoration: TextDecorationProperty?
        ): VendorDetailUiProperty? {
            // Both null gives null. A missing side returns the other object itself, so a
            // theme-only result is the theme's own object.
            if (theme == null || payload == null) return payload ?: theme
            payload.backgroundColor = pick(theme.backgroundColor, payload.backgroundColor)
            payload.textProperty = mergeText(theme.textProperty, payload.textProperty)
            payload.consentTitleProperty = mergeText(theme.consentTitleProperty, payload.consentTitleProperty)
            // Only the back button's colour is overlaid; the rest of backButtonProperty stays as
            // parsed.
            payload.backButtonProperty.color = pick(theme.backButtonProperty.color, payload.backButtonProperty.color)
            return payload
        }
    }
}
