package com.lansano.otpublishers.headless.Internal.profile

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import org.json.JSONObject

/**
 * Saves the profile settings of the server's appConfig into the active profile's preferences:
 * appConfig.consentIntegrationData (e.g. IdentifiedReceiptsAllowed) as OT_CONSENT_INTEGRATION_DATA,
 * which the profile migration reads to decide whether a consent profile may be identified.
 */
internal class ProfileDataWriter(private val context: Context) {

    fun saveAppConfig(appConfig: JSONObject) {
        val consentIntegration = appConfig.optJSONObject("consentIntegrationData") ?: return
        MultiProfilePreferences.active(context).edit()
            .putString("OT_CONSENT_INTEGRATION_DATA", consentIntegration.toString()).apply()
        OTLogger.debug("OTCMP", "consent integration data saved: $consentIntegration")
    }
}
