package com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils

import com.lansano.otpublishers.headless.cmp.ui.uiproperty.SearchBarProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty
import org.json.JSONObject

/** Builds the text and search-bar properties of the phone lists from the list property and the preference-center data. */
object UiPropertyFactory {

    /**
     * [property] (a new one when null) with its text taken from the preference-center data's [key]: always
     * when [dataTextFirst], else only when the property has no text of its own.
     */
    @JvmStatic
    fun getTextProperty(pcData: JSONObject, property: TextProperty?, key: String, dataTextFirst: Boolean): TextProperty {
        // The given property is changed in place and returned, not copied.
        val textProperty = property ?: TextProperty()
        // optString gives "" for a missing key, and the text is then left as it is.
        val dataText = pcData.optString(key)
        if (dataText.isNotEmpty() && (dataTextFirst || textProperty.text.isNullOrEmpty())) {
            textProperty.text = dataText
        }
        return textProperty
    }

    /** [searchBar] with [backgroundColor] as its background when it has none of its own. */
    @JvmStatic
    fun getSearchBarProperty(searchBar: SearchBarProperty, backgroundColor: String?): SearchBarProperty {
        // Changes [searchBar] in place; a colour of its own always wins.
        if (searchBar.backgroundColor.isNullOrEmpty()) {
            searchBar.backgroundColor = backgroundColor
        }
        return searchBar
    }
}
