package com.lansano.otpublishers.headless.cmp.ui.uiproperty

import android.content.Context
import com.lansano.otpublishers.headless.Internal.StringUtils
import org.json.JSONObject

/**
 * The app's UX parameters (OTT_UX_PARAMS_JSON in the app-configuration preferences): the theme under
 * "UIConfig" and the app's prompts under "prompts". Empty when the app stored none.
 */
class UxConfig(context: Context) {

    val config: JSONObject

    init {
        val uxParams = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preferenceOT_SDK_APP_CONFIGURATION",
            Context.MODE_PRIVATE
        ).getString("OTT_UX_PARAMS_JSON", "")
        // Absent or empty stored JSON gives an empty object, so every optJSONObject lookup on it
        // returns null. Text that is not JSON throws JSONException here.
        config = if (StringUtils.isNullOrEmpty(uxParams)) JSONObject() else JSONObject(uxParams!!)
    }
}
