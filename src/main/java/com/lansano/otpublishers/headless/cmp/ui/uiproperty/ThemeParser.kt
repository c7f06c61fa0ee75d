package com.lansano.otpublishers.headless.cmp.ui.uiproperty

import android.content.Context
import org.json.JSONObject

/**
 * Reads the app's theme: the "UIConfig" object of the app's UX parameters ([UxConfig]). Theme
 * colours are plain values; the theme has no light/dark pairs. Missing keys leave the defaults.
 */
class ThemeParser(private val context: Context) {

    /** The theme JSON, or null when the app configured none. */
    fun getThemeJson(): JSONObject? = UxConfig(context).config.optJSONObject("UIConfig")

    /** The theme's link decoration ("textDecoration": {textColor, showUnderline}), or null. */
    fun getTextDecoration(): TextDecorationProperty? {
        // Each call builds a new UxConfig and parses the stored JSON again. Without a
        // "textDecoration" object the result is null, not a default property.
        val decoration = getThemeJson()?.optJSONObject("textDecoration") ?: return null
        return TextDecorationProperty().apply {
            // The has() guard keeps the property's default, since optString on a missing key would
            // store "" instead.
            if (decoration.has("textColor")) textColor = decoration.optString("textColor")
            // There is no guard here: a missing or non-boolean "showUnderline" sets false.
            showUnderline = decoration.optBoolean("showUnderline")
        }
    }

    /**
     * The theme's vendor details ("vendorDetailTheme": {backgroundColor, text, consentTitle,
     * backButtonColor}), or null.
     */
    fun getVendorDetail(): VendorDetailUiProperty? {
        val theme = getThemeJson()?.optJSONObject("vendorDetailTheme") ?: return null
        return VendorDetailUiProperty().apply {
            if (theme.has("backgroundColor")) backgroundColor = theme.optString("backgroundColor")
            // A "text" object replaces the whole default TextProperty, and keys it lacks take
            // TextProperty's own defaults.
            theme.optJSONObject("text")?.let { textProperty = parseText(it) }
            theme.optJSONObject("consentTitle")?.let { consentTitleProperty = parseText(it) }
            // The back button is changed in place, so its other fields keep their values.
            if (theme.has("backButtonColor")) backButtonProperty.color = theme.optString("backButtonColor")
        }
    }

    companion object {

        /** A theme text: {text, textColor, textAlignment} and its font ([parseTextDecoration]). */
        @JvmStatic
        fun parseText(textTheme: JSONObject): TextProperty = TextProperty().apply {
            if (textTheme.has("text")) text = textTheme.optString("text")
            if (textTheme.has("textColor")) textColor = textTheme.optString("textColor")
            if (textTheme.has("textAlignment")) textAlignment = textTheme.optString("textAlignment")
            // Font keys are read from the same object as the text keys, not from a nested one.
            fontProperty = parseTextDecoration(textTheme)
        }

        /** A theme button: {text, textColor, backgroundColor, borderColor} and its font. */
        @JvmStatic
        fun parseButton(buttonTheme: JSONObject): ButtonProperty = ButtonProperty().apply {
            if (buttonTheme.has("text")) text = buttonTheme.optString("text")
            if (buttonTheme.has("textColor")) textColor = buttonTheme.optString("textColor")
            if (buttonTheme.has("backgroundColor")) backgroundColor = buttonTheme.optString("backgroundColor")
            if (buttonTheme.has("borderColor")) borderColor = buttonTheme.optString("borderColor")
            fontProperty = parseTextDecoration(buttonTheme)
        }

        /** A theme link: the style of its text. */
        @JvmStatic
        fun parseConsentLinks(linkTheme: JSONObject): LinkProperty =
            LinkProperty().apply { setLinkText(parseText(linkTheme)) }

        /** A theme search bar, its keys named as the property's fields. */
        @JvmStatic
        fun parseSearchBar(searchBarTheme: JSONObject): SearchBarProperty = SearchBarProperty().apply {
            if (searchBarTheme.has("textColor")) textColor = searchBarTheme.optString("textColor")
            if (searchBarTheme.has("searchIconColor")) searchIconColor = searchBarTheme.optString("searchIconColor")
            if (searchBarTheme.has("closeIconColor")) closeIconColor = searchBarTheme.optString("closeIconColor")
            if (searchBarTheme.has("hintTextColor")) hintTextColor = searchBarTheme.optString("hintTextColor")
            if (searchBarTheme.has("backgroundColor")) backgroundColor = searchBarTheme.optString("backgroundColor")
            if (searchBarTheme.has("placeholderText")) placeholderText = searchBarTheme.optString("placeholderText")
            if (searchBarTheme.has("noResultsText")) noResultsText = searchBarTheme.optString("noResultsText")
        }

        /** The font of a theme text or button: {fontSize, fontStyle (Typeface style), fontFamily, fontName}. */
        @JvmStatic
        fun parseTextDecoration(theme: JSONObject): FontProperty = FontProperty().apply {
            // fontSize stays a string, and no number check is made here.
            if (theme.has("fontSize")) fontSize = theme.optString("fontSize")
            // This is always set: a missing or non-numeric "fontStyle" gives -1, which is outside
            // Typeface's styles 0 to 3.
            fontStyle = theme.optInt("fontStyle", -1)
            if (theme.has("fontFamily")) fontFamily = theme.optString("fontFamily")
            if (theme.has("fontName")) customFontName = theme.optString("fontName")
        }
    }
}
