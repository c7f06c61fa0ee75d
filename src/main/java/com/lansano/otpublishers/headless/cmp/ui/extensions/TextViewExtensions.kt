package com.lansano.otpublishers.headless.cmp.ui.extensions

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.FontProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty
import org.json.JSONObject

/**
 * Shows the text in the font of [fontProperty]: the app's typeface of that name when [otConfiguration]
 * has one, else the font family (or the current typeface) in the font's style.
 */
fun TextView.applyFont(fontProperty: FontProperty, otConfiguration: OTConfiguration?) {
    // A configured typeface for the custom name wins over family and style.
    val customTypeface = otConfiguration?.getOtTypeFaceMap(fontProperty.customFontName)
    if (customTypeface != null) {
        typeface = customTypeface
        return
    }
    val style = FontProperty.getTypefaceStyle(this, fontProperty.fontStyle)
    // With no family, the current typeface is restyled, so a bold style keeps the existing face.
    typeface = if (!fontProperty.fontFamily.isNullOrEmpty()) Typeface.create(fontProperty.fontFamily, style) else Typeface.create(typeface, style)
}

/** Sets the text size (sp) given as a string; null or empty keeps the current size. */
fun TextView.applyTextSize(fontSize: String?) {
    if (!fontSize.isNullOrEmpty()) {
        // The setter takes sp: "14" gives 14sp.
        textSize = fontSize.toFloat()
    }
}

/** Shows [text] styled by [textProperty]: its colour, alignment, size and font. */
fun TextView.applyTextProperties(textProperty: TextProperty, text: String?, otConfiguration: OTConfiguration?) {
    this.text = text
    // Skipped when no colour is given, so the current colour stays.
    if (!textProperty.textColor.isNullOrEmpty()) {
        setTextColor(ColorParser.parseColorOrDefault(currentTextColor, textProperty.textColor))
    }
    // The text is set first, then alignment, size and font; a custom typeface replaces the
    // style-derived one.
    TextViewExtensions.applyTextAlignment(this, textProperty.textAlignment)
    applyTextSize(textProperty.fontProperty.fontSize)
    applyFont(textProperty.fontProperty, otConfiguration)
}

/** The boolean under [key] of [json] (true or "true"); false when absent. */
fun booleanValue(key: String, json: JSONObject): Boolean = json.optBoolean(key, false)

/** The string under [key], [defaultValue] when absent. */
fun JSONObject.stringValue(key: String, defaultValue: String): String = optString(key, defaultValue)

/** The text styling of the consent screens, for Java-style callers. */
object TextViewExtensions {

    /** Aligns the text as the data says ("left"/"start", "center", "right"/"end"); anything else keeps the alignment. */
    @JvmStatic
    fun applyTextAlignment(textView: TextView, textAlignment: String?) {
        // A null alignment returns early. A value TextStyleHelper maps to none of the three
        // branches also leaves the alignment unchanged.
        when (TextStyleHelper.getTextAlignment(textAlignment ?: return)) {
            "left" -> textView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            "center" -> textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            "right" -> textView.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
        }
    }
}

/** Checks of a [TextProperty]. */
object TextPropertyExtensions {

    /** Whether [textProperty] sets any of the text's looks: colour, size, alignment or font. */
    @JvmStatic
    fun hasValidStyling(textProperty: TextProperty): Boolean =
        !textProperty.textColor.isNullOrEmpty() || !textProperty.textAlignment.isNullOrEmpty() ||
            !textProperty.fontProperty.fontSize.isNullOrEmpty() || !textProperty.fontProperty.fontFamily.isNullOrEmpty() ||
            !textProperty.fontProperty.customFontName.isNullOrEmpty() || textProperty.fontProperty.fontStyle != -1
}
