package com.lansano.otpublishers.headless.cmp.ui.uiproperty

import android.content.Context
import org.json.JSONObject

/** The context through which the age-gate prompt reads the consent configuration, and its button parser. */
class ConfigProvider(@JvmField val context: Context) {

    /**
     * optString yields an empty label, not null, when the key is missing.
     */
    companion object {

        /** A button labelled with the prompt's text under the given key (e.g. "primaryButtonText"). */
        @JvmStatic
        fun parseButton(key: String, prompt: JSONObject): ButtonProperty =
            ButtonProperty().apply { text = prompt.optString(key) }
    }
}
