package com.lansano.otpublishers.headless.cmp.ui.uiproperty

import org.json.JSONObject

/** Builds links and close controls from the stored UI data. */
object LinkFactory {

    /** A link from {url, show, text, textColor(Dark), …}: its text comes from [ButtonFactory.parseText]. */
    @JvmStatic
    fun parseLinkType(uiMode: Int, linkData: JSONObject): LinkProperty {
        val link = LinkProperty()
        if (linkData.has("url")) link.setUrl(linkData.optString("url"))
        // When the key is present, show becomes "true" or "false", with false for values
        // optBoolean cannot read. Without the key, show stays null.
        if (linkData.has("show")) link.setShow(linkData.optBoolean("show").toString())
        link.setLinkText(ButtonFactory.parseText(uiMode, linkData))
        return link
    }

    /** A close control whose title and text button come from the close button object. */
    @JvmStatic
    fun parseCloseButton(uiMode: Int, closeButtonData: JSONObject): CloseButtonProperty {
        val closeButton = CloseButtonProperty()
        // title and button are parsed from the same object, so they share its text and colours.
        closeButton.title = ButtonFactory.parseText(uiMode, closeButtonData)
        closeButton.button = ButtonFactory.parseButton(uiMode, closeButtonData)
        return closeButton
    }
}
