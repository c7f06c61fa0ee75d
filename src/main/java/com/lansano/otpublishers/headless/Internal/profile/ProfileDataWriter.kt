package com.lansano.otpublishers.headless.Internal.profile

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Helper.UserPreferenceSelector
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import org.json.JSONObject

/**
 * Saves the profile settings of the server's appConfig into the user preferences the profile migration
 * reads (UserPreferenceSelector: the default user's, or the active profile's with multi-profile on):
 * appConfig.consentIntegrationData (e.g. IdentifiedReceiptsAllowed) as OT_CONSENT_INTEGRATION_DATA,
 * which the profile migration reads to decide whether a consent profile may be identified.
 */
internal class ProfileDataWriter(private val context: Context) {

    fun saveAppConfig(appConfig: JSONObject) {
        // Without consentIntegrationData nothing is written, so a value saved earlier stays.
        val consentIntegration = appConfig.optJSONObject("consentIntegrationData") ?: return
        // The object is stored as JSON text, so the reader must parse it again.
        UserPreferenceSelector(context).preferences.edit()
            .putString("OT_CONSENT_INTEGRATION_DATA", consentIntegration.toString()).apply()
        OTLogger.debug("OTCMP", "consent integration data saved: $consentIntegration")
    }
}
