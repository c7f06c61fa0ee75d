/*
 * Maps one purpose JSON object to a PurposeData of flags and identifiers, reading each field with
 * org.json opt lookups so that absent keys fall back to defaults. The SDK-list flag is the only
 * value that may look past the purpose into its children array.
 */
package com.lansano.otpublishers.headless.cmp

import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PurposeData
import org.json.JSONObject

internal object PurposeParser {
    fun parsePurposeModel(purpose: JSONObject): PurposeData {
        // A consentToggleStatus of 2 marks the purpose as always active.
        val isAlwaysActive = purpose.optInt("consentToggleStatus") == 2
        val isIabCustomPurpose = purpose.optBoolean("isIabPurpose")
        // A non-empty descriptionLegal picks "legal"; a missing or empty one picks
        // "user_friendly".
        val descriptionType =
            if (purpose.optString("descriptionLegal", "").isNotEmpty()) "legal" else "user_friendly"
        val groupId = purpose.optString("groupId")
        val hasChildren = !JsonUtils.isNullOrEmpty(purpose.optJSONArray("children"))
        // optInt yields 0 for a missing key, so an absent status still counts as having options;
        // only negative values such as -1 turn these flags off.
        val hasConsentOptions = purpose.optInt("consentToggleStatus") > -1
        val hasLegIntOptions = purpose.optInt("legIntStatus") > -1
        // Enabled when the purpose itself lists first-party cookies and shows the SDK link;
        // otherwise the first child that meets both conditions enables it.
        val sdkListEnabled = if (!JsonUtils.isNullOrEmpty(purpose.optJSONArray("firstPartyCookies"))
            && purpose.optBoolean("showSDKListLink")
        ) true else {
            var sdkListEnabled = false
            val children = purpose.optJSONArray("children")
            if (children != null) {
                for (i in 0 until children.length()) {
                    val child = children.getJSONObject(i)
                    if (!JsonUtils.isNullOrEmpty(child.optJSONArray("firstPartyCookies"))) {
                        if (child.optBoolean("showSDKListLink")) {
                            sdkListEnabled = true
                            break
                        }
                    }
                }
            }
            sdkListEnabled
        }
        val purposeId = purpose.optString("purposeId")
        val purposeTypeId = purpose.optString("type")
        val hasIabIllustrations = !JsonUtils.isNullOrEmpty(purpose.optJSONArray("iabIllustrations"))
        // Checks only the purpose's own firstPartyCookies, unlike sdkListEnabled, which also
        // considers children.
        val hasSdkCookies = !JsonUtils.isNullOrEmpty(purpose.optJSONArray("firstPartyCookies"))
        return PurposeData(
            isAlwaysActive = isAlwaysActive,
            descriptionType = descriptionType,
            hasLegIntOptions = hasLegIntOptions,
            hasConsentOptions = hasConsentOptions,
            hasChildren = hasChildren,
            isIabCustomPurpose = isIabCustomPurpose,
            groupId = groupId,
            sdkListEnabled = sdkListEnabled,
            purposeId = purposeId,
            purposeTypeId = purposeTypeId,
            hasIabIllustrations = hasIabIllustrations,
            hasSdkCookies = hasSdkCookies
        )
    }
}
