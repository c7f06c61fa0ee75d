package com.lansano.otpublishers.headless.cmp

import android.content.Context
import android.content.SharedPreferences
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Network.ProfilePreferenceMigrator
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.cmp.consent.ConsentAnonymity
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Responsible for migrating legacy SDK consent data to the CMP format and
 * returning it as a Base64-encoded consent string payload.
 */
internal object ConsentMigrator {

    /**
     * Migrates existing SDK consent data to the CMP consent data format.
     *
     * The migrated payload contains group and SDK consents, the last SDK
     * launch date, a banner flag (always 0), the dsId, app ID and CDN,
     * an anonymity flag, the last consent date and general vendor consents.
     *
     * @return Consent data migrated as a Base64 consent string. Empty string if migration fails.
     */
    fun buildMigrationData(
        context: Context,
        sharedPreferences: SharedPreferences,
        dsId: String?,
        cdn: String?,
        appId: String?,
        infoJson: String?,
        sdkParams: OTSdkParams,
        lastConsentDate: Long
    ): String {
        // Any failure, including malformed stored JSON or a date that cannot be parsed, is logged
        // and gives an empty string.
        return try {
            val isAnonymous = ConsentAnonymity.fromFlag(
                ProfilePreferenceMigrator(context)
                    .shouldShowBanner(sdkParams, sharedPreferences)
            )

            val groupData =
                sharedPreferences.getString("OTT_CONSENT_STATUS", "")
            val sdkData = sharedPreferences.getString("OT_INTERNAL_SDK_STATUS_MAP", "")
            // This runs inside the try, so malformed vendor JSON aborts the whole migration.
            val generalVendors = normalizeConsentMap(sharedPreferences.getString("OT_GENERAL_VENDORS", ""))

            val result = JSONObject()

            // adding group consents
            if (!groupData.isNullOrEmpty()) {
                result.put("groupConsents", JSONObject(groupData))
            }

            // adding sdk consents
            if (!sdkData.isNullOrEmpty()) {
                result.put("sdkConsents", JSONObject(sdkData))
            }

            // add last launch date
            putLastLaunchDate(infoJson, result)

            // The banner flag is written as 0 no matter what the stored state is.
            result.put(
                "shouldShowBanner",
                0
            )

            // JSONObject.put with a null value removes the key, so a null dsId, appId or cdn is
            // left out of the payload.
            result.put("dsId", dsId)
            result.put("appId", appId)
            result.put("cdn", cdn)
            result.put("isAnonymous", isAnonymous)
            result.put("lastConsentDate", lastConsentDate)

            if (!StringUtils.isNullOrEmpty(generalVendors)) {
                result.put("generalVendorConsents", generalVendors)
            }
            OTLogger.log("OTCMP", "migrateData: $result")

            // The Elvis fallback never applies here, because the encoder always returns a string.
            ConsentStringEncoder.encodeConsentData(result.toString()) ?: ""
        } catch (t: Exception) {
            OTLogger.error(
                "OTCMP",
                "Migrating data to CMP API flow failed: $t"
            )
            // The download status is moved to 3 only while it is below 5; a status of 5 or more is
            // kept.
            if (CmpConfig.getDataDownloadStatus(context) < 5) {
                CmpConfig.saveDataDownloadStatus(3, context)
            }
            ""
        }
    }

    /**
     * Normalizes consent values to integers (0 when missing or not numeric).
     */
    fun normalizeConsentMap(jsonString: String?): String {
        if (jsonString.isNullOrEmpty()) {
            return ""
        }
        // Malformed JSON throws here, and the exception goes to the caller.
        val consentJsonObject = JSONObject(jsonString)

        val transformedJson = JSONObject()
        val keys = consentJsonObject.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val valueObject = consentJsonObject.optJSONObject(key)
            // An entry that is not an object, or whose consent is missing or not numeric, becomes
            // 0, e.g. {"v1":{"consent":"1"},"v2":"x"} gives {"v1":1,"v2":0}.
            val consentValue = valueObject
                ?.optString("consent") ?: "0"
            val intValueFromString = consentValue.toIntOrNull() ?: 0
            transformedJson.put(key, intValueFromString)
        }
        return transformedJson.toString()
    }

    /**
     * The launch date is only added when info.lastLaunch is a non-empty object.
     */
    fun putLastLaunchDate(
        infoJson: String?,
        result: JSONObject
    ) {
        if (!infoJson.isNullOrEmpty()) {
            val info = JSONObject(infoJson).optJSONObject("info")

            if (!JsonUtils.isNullOrEmpty(info)) {
                val lastLaunch = info?.optJSONObject("lastLaunch")
                if (!JsonUtils.isNullOrEmpty(lastLaunch)) {
                    val lastLaunchDate = lastLaunch?.optString("date")

                    // The trailing 'Z' means UTC, so the timestamp is read in UTC.
                    val isoFormat = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        Locale.ENGLISH
                    )
                    isoFormat.timeZone = TimeZone.getTimeZone("UTC")
                    // optString returns "" for a missing date, which takes the fallback.
                    val milliseconds =
                        if (!lastLaunchDate.isNullOrEmpty()) isoFormat.parse(lastLaunchDate).time else Date().time // fallback to current time

                    result.put(
                        "lastLaunchDate",
                        milliseconds
                    )
                }
            }
        }
    }
}
