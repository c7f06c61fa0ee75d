package com.lansano.otpublishers.headless.Internal.Helper

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import org.json.JSONObject

/**
 * Hands consent values over to the host app: each group or SDK id's status is saved in the app's
 * default SharedPreferences under the id, and announced by a broadcast (restricted to the app's
 * package) whose action is the id, with the status in the extra "OT_CONSENT_STATUS".
 */
internal class ConsentPersister(private val context: Context) {

    /** Saves and announces group or SDK consent statuses ({groupId: status} or {sdkId: status}). */
    fun saveConsentStatus(consents: JSONObject) {
        // The deprecated PreferenceManager still gives the app's default file, which the class
        // writes for the host.
        @Suppress("DEPRECATION")
        val appPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = appPreferences.edit()
        for (id in consents.keys()) {
            // A value that is not a number is stored and sent as -1.
            val status = consents.optInt(id, -1)
            editor.putInt(id, status)
            send(Intent(id).putExtra(EXTRA_STATUS, status))
        }
        // A single apply() writes all ids together.
        editor.apply()
        OTLogger.debug("OTCMP", "consents handed to the app: $consents")
    }

    /**
     * Announces universal-consent purposes ({purposeId: {status, custom_preferences?}}): the
     * status in "OT_CONSENT_STATUS", the custom preferences as JSON text in "OT_CUSTOM_PREFERENCES".
     */
    fun broadcastConsents(consents: JSONObject) {
        for (id in consents.keys()) {
            // Entries that are not objects are skipped and never announced.
            val purpose = consents.optJSONObject(id) ?: continue
            val intent = Intent(id).putExtra(EXTRA_STATUS, purpose.optInt("status", -1))
            // The extra is left out when a purpose has no custom preferences.
            purpose.optJSONObject("custom_preferences")?.let { intent.putExtra(EXTRA_CUSTOM_PREFERENCES, it.toString()) }
            send(intent)
        }
    }

    private fun send(intent: Intent) {
        // setPackage limits delivery to receivers in the app's own package.
        context.sendBroadcast(intent.setPackage(context.packageName))
    }

    private companion object {
        const val EXTRA_STATUS = "OT_CONSENT_STATUS"
        const val EXTRA_CUSTOM_PREFERENCES = "OT_CUSTOM_PREFERENCES"
    }
}
