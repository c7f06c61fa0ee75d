package com.lansano.otpublishers.headless.gcm

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import org.json.JSONObject

/**
 * Passes the user's consent to Firebase Analytics consent mode. The SDK does not depend on
 * Firebase: when the host app includes Firebase Analytics it is reached by reflection, otherwise
 * nothing is sent. The admin's consent-mode settings (appConfig.gcmInfo, stored as OT_CMP_GCM_DATA)
 * map each consent type to a group, e.g. {"analytics_storage": "G2", "ad_storage": "G3"}; a type is
 * GRANTED when its group's stored consent (OT_CMP_CONSENT_STATUS_MAP) is 1 or 2 (always active),
 * DENIED otherwise.
 */
internal class FirebaseConsentSender {

    fun setConsentToFirebase(context: Context) {
        try {
            val preferences = MultiProfilePreferences.active(context)
            // An absent or empty stored value becomes "{}". With no gcm data the map stays empty,
            // and setConsent is still called with it.
            val gcmData = JSONObject(preferences.getString("OT_CMP_GCM_DATA", "").orEmpty().ifEmpty { "{}" })
            val consents = JSONObject(preferences.getString("OT_CMP_CONSENT_STATUS_MAP", "").orEmpty().ifEmpty { "{}" })

            // These lookups run after the preferences are read. A missing Firebase class ends the
            // send at the ClassNotFoundException branch.
            val analytics = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
            val consentType = Class.forName("com.google.firebase.analytics.FirebaseAnalytics\$ConsentType")
            val consentStatus = Class.forName("com.google.firebase.analytics.FirebaseAnalytics\$ConsentStatus")
            val consentMap = HashMap<Any?, Any?>()
            for (type in gcmData.keys()) {
                // A type whose group is missing from the consent map reads 0, so it is sent as
                // DENIED.
                val status = consents.optInt(gcmData.optString(type), 0)
                try {
                    // uppercase() is locale-independent, so "ad_storage" maps to AD_STORAGE. An
                    // unknown name makes valueOf throw, wrapped as InvocationTargetException, and
                    // only that type is skipped.
                    consentMap[consentType.getMethod("valueOf", String::class.java).invoke(null, type.uppercase())] =
                        consentStatus.getMethod("valueOf", String::class.java)
                            .invoke(null, if (status == 1 || status == 2) "GRANTED" else "DENIED")
                } catch (e: ReflectiveOperationException) {
                    OTLogger.debug("OTCMP", "Unknown Firebase consent type $type, skipped.")
                }
            }
            // getInstance is static, hence the null receiver.
            val instance = analytics.getMethod("getInstance", Context::class.java).invoke(null, context)
            analytics.getMethod("setConsent", Map::class.java).invoke(instance, consentMap)
            OTLogger.info("OTCMP", "Consent set to Firebase: $consentMap")
        } catch (e: ClassNotFoundException) {
            OTLogger.info("OTCMP", "Firebase Analytics is not part of the app, consent not set to Firebase.")
        } catch (e: Exception) {
            OTLogger.error("OTCMP", "Error while setting consent to Firebase: ${e.message}")
        }
    }
}
