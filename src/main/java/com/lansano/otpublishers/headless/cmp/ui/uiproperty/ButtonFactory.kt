package com.lansano.otpublishers.headless.cmp.ui.uiproperty

import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import org.json.JSONObject

/**
 * Builds buttons and texts from the stored UI data. Colours are chosen for the display mode from the
 * plain key and its "Dark" variant; keys the data lacks leave the property's defaults.
 */
object ButtonFactory {

    /** A button from {text, textColor(Dark), color(Dark), borderColor(Dark), position, fontSize}. */
    @JvmStatic
    fun parseButton(uiMode: Int, buttonData: JSONObject): ButtonProperty {
        val button = ButtonProperty()
        if (buttonData.has("text")) button.text = buttonData.optString("text")
        // {"color":"#FFF","colorDark":"#000"} gives "#000" in mode 11 and "#FFF" in any other
        // mode. A lone colorDark key is ignored and the default stays.
        button.textColor = colorForMode(buttonData, "textColor", uiMode) ?: button.textColor
        button.backgroundColor = colorForMode(buttonData, "color", uiMode) ?: button.backgroundColor
        button.borderColor = colorForMode(buttonData, "borderColor", uiMode) ?: button.borderColor
        if (buttonData.has("position")) button.position = buttonData.optInt("position")
        if (buttonData.has("fontSize")) button.fontProperty.fontSize = buttonData.optString("fontSize")
        return button
    }

    /**
     * A text from {text, textColor(Dark), textAlign, fontSize}. It is flagged shown ("true") when
     * it has text.
     */
    @JvmStatic
    fun parseText(uiMode: Int, textData: JSONObject): TextProperty {
        val textProperty = TextProperty()
        if (textData.has("text")) textProperty.text = textData.optString("text")
        textProperty.textColor = colorForMode(textData, "textColor", uiMode) ?: textProperty.textColor
        if (textData.has("textAlign")) {
            textProperty.textAlignment = TextStyleHelper.getTextAlignment(textData.optString("textAlign"))
        }
        if (textData.has("fontSize")) textProperty.fontProperty.fontSize = textData.optString("fontSize")
        // show is derived from the final text: it is "false" when the key is missing or the text
        // is empty. A show key in the data is not read.
        textProperty.show = (!StringUtils.isNullOrEmpty(textProperty.text)).toString()
        return textProperty
    }

    /**
     * This returns null, not the light colour, when the plain key is absent, so the caller keeps
     * its existing value.
     */
    private fun colorForMode(data: JSONObject, key: String, uiMode: Int): String? =
        if (data.has(key)) ColorHelper.getColorForMode(data.optString(key), uiMode, data.optString(key + "Dark")) else null
}
