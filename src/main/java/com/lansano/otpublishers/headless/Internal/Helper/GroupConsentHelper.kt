/*
 * Keeps consent for category groups, their SDKs and their linked general vendors in step, reading
 * and writing through a shared ConsentStateHandler whose pending maps take precedence over its
 * stored status maps. The SDK-level update writes the group status and then each SDK id mapped to
 * that group, while the parent-group update derives a group's status from all of its purposes.
 * General-vendor handling resolves the active profile's preferences, collects vendor ids for a
 * category from the stored group JSON, and then turns vendors on or off through the public SDK
 * object. Construction only prepares the profile-linked preference files, and each update method
 * reads whatever state exists when it is called.
 */
package com.lansano.otpublishers.headless.Internal.Helper

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.annotation.VisibleForTesting

import com.lansano.otpublishers.headless.Internal.BooleanHelper
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.CmpPreferences
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceMigrator
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Internal.profile.ProfileManager
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.AgeGateStoreFactory
import com.lansano.otpublishers.headless.cmp.consent.ConsentStateHandler

import java.util.HashSet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GroupConsentHelper(@JvmField @NonNull val context: Context) {

    /**
     * Kotlin runs init blocks and property initializers in the order they are written, so this
     * block runs before otPreferences, sdkHelper and consentManager below are assigned and must
     * not use them. The multi-profile flag is read from the file chosen at the next lines, but the
     * active profile id is read from the fixed default-user file opened here.
     */
    init {
        // When multiple profiles are enabled, link the default user's preferences to the active profile's file
        val sharedPreferences = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE
        )
        // The flag is read once here and chooses both the default-user file name and the
        // per-profile file prefix used further down.
        val isCmpEnabled = CmpConfig.isCmpEnabled
        val defaultUserPreferences = PreferencesFactory(
            context, if (isCmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER", Context.MODE_PRIVATE
        ).getPreferences()
        if (PreferenceHelper.getBoolean(false, defaultUserPreferences, "OT_ENABLE_MULTI_PROFILE")) {
            val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            if (isCmpEnabled) {
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
            }
            val profileManager = ProfileManager(context)
            // If the stored active id (empty string when missing) cannot be resolved, the
            // manager's default profile id is used instead. A null profile id is therefore never
            // appended to the prefix.
            val profileId = profileManager.resolveProfileId(activeProfileId) ?: profileManager.getDefaultProfileId()
            val profilePrefix =
                if (isCmpEnabled) "com.lansano.otpublishers.headless.preference.OT_CMP_USER."
                else "com.lansano.otpublishers.headless.preference.OTT_USER_"
            // Pairs the default-user file with the profile file; for example, with CMP disabled
            // and profile id "p1", the second file is
            // "com.lansano.otpublishers.headless.preference.OTT_USER_p1".
            PreferenceMigrator(
                sharedPreferences,
                context.getSharedPreferences(profilePrefix + profileId, Context.MODE_PRIVATE)
            )
        }
    }

    @JvmField
    val otPreferences = CmpPreferences(context)
    @JvmField
    val sdkHelper = ConsentHelper(context)
    @JvmField
    internal val consentManager = ConsentStateHandler(context)
    @JvmField
    var cachedString: String? = null

    /**
     * For each group id in the array, the group's own status is written first and then every SDK
     * id mapped to that group gets the same status. For example, ["C0002"] with true marks C0002
     * as true and then each SDK under C0002 as true.
     */
    fun updateSdkConsentStatus(
        @NonNull sdkIdArray: JSONArray,
        status: Boolean
    ) {
        for (i in 0 until sdkIdArray.length()) {
            val sdkGroupId = sdkIdArray.get(i).toString()
            consentManager.updateConsentStatus(sdkGroupId, status)
            // A new ConsentHelper is built for every group only to look up its SDK ids; the writes
            // go through the shared sdkHelper field.
            val sdkIdArr = ConsentHelper(context).getSdkIdsForGroup(sdkGroupId)
            OTLogger.log("CustomGroupDetails", Log.INFO, "SDK Ids of  : $sdkGroupId is $sdkIdArr")
            for (sdkId in 0 until sdkIdArr.length()) {
                // A JSONException on one SDK is logged and the loop moves on to the next SDK.
                // Exceptions from the group update or the SDK-id lookup are not caught and leave
                // this method.
                try {
                    sdkHelper.updateSdkConsent(sdkIdArr.get(sdkId).toString(), status)
                } catch (e: JSONException) {
                    ErrorLogHelper.logError(e, StringBuilder("Error in setting group sdk status "), Log.ERROR, "OneTrust")
                }
            }
        }
    }

    /**
     * Returns 1 or 0 from a pending change if there is one, otherwise the stored integer as it is,
     * otherwise -1. Any exception is logged and also gives -1. For example, pending {"C0002":
     * false} returns 0 even when the stored map holds 1 for C0002.
     */
    fun getLegitInterestStatus(@NonNull groupId: String): Int {
        return try {
            if (consentManager.pendingLegInt.has(groupId)) {
                if (consentManager.pendingLegInt.optBoolean(groupId)) 1 else 0
            } else if (consentManager.legIntStatusMap.has(groupId)) {
                consentManager.legIntStatusMap.getInt(groupId)
            } else {
                -1
            }
        } catch (e: Exception) {
            ErrorLogHelper.logError(
                e, StringBuilder("Error while getting updated value of Purpose Legit Interest "), Log.ERROR,
                "CustomGroupDetails"
            )
            -1
        }
    }

    fun updateGroupConsentStatus(
        @NonNull groupId: String,
        @NonNull sdkToPurposeMap: JSONObject
    ) {
        // The parent-child map is keyed by the given group id, and its value names the group whose
        // status is recomputed here.
        val parentChildGroupMap = JSONObject(com.lansano.otpublishers.headless.cmp.preference.CmpPreferences(context).getParentChildGroupMap())
        val sdkGroupId =
            if (parentChildGroupMap.has(groupId))
                parentChildGroupMap.getString(groupId)
            else null
        // An empty mapped id is treated the same as a missing one, so nothing is updated.
        if (sdkGroupId != null && !StringUtils.isNullOrEmpty(sdkGroupId)) {
            // getJSONArray throws if the mapped group has no purpose array. That exception is not
            // caught in this method.
            val purposeIdArr = sdkToPurposeMap.getJSONArray(sdkGroupId)
            // The status starts as true, so a mapped group with an empty purpose array is set to
            // true.
            var status = true
            for (i in 0 until purposeIdArr.length()) {
                val seqId = purposeIdArr.get(i).toString()

                val purposeConsentVal = try {
                    if (consentManager.pendingConsent.has(seqId)) {
                        if (consentManager.pendingConsent.optBoolean(seqId)) 1 else 0
                    } else if (consentManager.consentStatusMap.has(seqId)) {
                        consentManager.consentStatusMap.getInt(seqId)
                    } else {
                        -1
                    }
                } catch (e: Exception) {
                    ErrorLogHelper.logError(
                        e, StringBuilder("Error while getting updated value of Purpose Consent "), Log.ERROR,
                        "CustomGroupDetails"
                    )
                    -1
                }
                // Only an exact 1 counts as consent, so 0, a missing purpose (-1) and a read error
                // (-1) all end the scan with false. For example, purposes ["1","3"] with pending
                // {"1": true} and stored {"3": 0} give 1 and then 0, so the status is false.
                if (purposeConsentVal != 1) {
                    status = false
                    break
                }
            }
            consentManager.updateConsentStatus(sdkGroupId, status)
        }
    }

    @VisibleForTesting
    @NonNull
    fun getGeneralVendorIdsForCategory(@NonNull groupId: String): HashSet<String> {
        val vendorIds = HashSet<String>()
        try {
            AgeGateStoreFactory(context)
            // Starts from the CMP default-user file and swaps in the profile-backed preferences
            // only when the multi-profile flag is set. Both branches build the same wrapper; only
            // the CMP branch logs.
            var sharedPreferences: SharedPreferences = context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE
            )
            // Switch to the active profile's preferences when multiple profiles are enabled
            val isCmpEnabled = CmpConfig.isCmpEnabled
            val defaultUserFile = if (isCmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER"
            if (BooleanHelper.isTrue(
                    PreferencesFactory(context, defaultUserFile, Context.MODE_PRIVATE).getPreferences()
                        .all["OT_ENABLE_MULTI_PROFILE"]?.toString()
                )
            ) {
                val activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                sharedPreferences = if (isCmpEnabled) {
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                    MultiProfilePreferences(context, sharedPreferences, activeProfileId)
                } else {
                    MultiProfilePreferences(context, sharedPreferences, activeProfileId)
                }
            }

            val consentStatus = sharedPreferences.getString("OT_CMP_CONSENT_STATUS_MAP", null)
            val liStatus = sharedPreferences.getString("OT_CMP_LI_STATUS_MAP", null)
            // The status maps are parsed only so that a malformed map aborts the lookup
            if (!consentStatus.isNullOrEmpty()) JSONObject(consentStatus)
            if (!liStatus.isNullOrEmpty()) JSONObject(liStatus)

            // A missing or empty groups string yields an empty array, so the result is an empty
            // set rather than an error.
            val groups = sharedPreferences.getString("OT_CMP_PC_GROUPS", "")
            val groupsJson =
                if (!groups.isNullOrEmpty())
                    JSONArray(groups)
                else JSONArray()

            for (i in 0 until groupsJson.length()) {
                val groupObj = groupsJson.optJSONObject(i)
                // Null or empty group entries are skipped before matching.
                if (JsonUtils.isNullOrEmpty(groupObj)) continue
                collectVendorIdsFromGroup(groupObj, groupId, vendorIds)
            }
        } catch (e: Exception) {
            // Any failure here, including a malformed status map or groups string, is logged. The
            // ids gathered up to that point are still returned, possibly none.
            ErrorLogHelper.logError(
                e, StringBuilder("getGeneralVendorIdsForCategory: Error reading PC groups: "), Log.ERROR,
                "CustomGroupDetails"
            )
        }
        return vendorIds
    }

    companion object {
        @JvmStatic
        fun collectVendorIdsFromGroup(@NonNull groupObj: JSONObject, @NonNull groupId: String, @NonNull vendorIds: HashSet<String>) {
            try {
                if (groupId == groupObj.optString("groupId", "")) {
                    val ids = groupObj.optJSONArray("generalVendorsIds")
                    if (!JsonUtils.isNullOrEmpty(ids)) {
                        for (k in 0 until ids.length()) {
                            val vendorId = ids.optString(k, "")
                            if (!StringUtils.isNullOrEmpty(vendorId)) vendorIds.add(
                                vendorId
                            )
                        }
                    }
                }
                // Handle possible child categories if present
                val children = groupObj.optJSONArray("children")
                if (!JsonUtils.isNullOrEmpty(children)) {
                    for (j in 0 until children.length()) {
                        val childObj = children.optJSONObject(j)
                        if (JsonUtils.isNullOrEmpty(childObj)) continue
                        if (groupId == childObj.optString("groupId", "")) {
                            val childIds = childObj.optJSONArray("generalVendorsIds")
                            if (!JsonUtils.isNullOrEmpty(childIds)) {
                                for (k in 0 until childIds.length()) {
                                    val vendorId = childIds.optString(k, "")
                                    if (!StringUtils.isNullOrEmpty(vendorId)) vendorIds.add(
                                        vendorId
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Ids added before the exception stay in the caller's set.
                ErrorLogHelper.logError(
                    e, StringBuilder("collectVendorIdsFromGroup: Error processing group: "), Log.ERROR,
                    "CustomGroupDetails"
                )
            }
        }
    }

    /**
     * Applies a category toggle to every general vendor linked to that category. Turning a
     * category off turns each such vendor off. Turning it on turns a vendor on only when every one
     * of its linked categories currently has local purpose consent 1. Every failure is logged and
     * ends the method without rethrowing.
     */
    fun updateGeneralVendorConsentForCategory(@NonNull sdk: OTPublishersHeadlessSDK, @NonNull groupId: String, status: Boolean) {
        try {
            // Resolve the preferences of the active profile
            val isCmpEnabled = CmpConfig.isCmpEnabled
            val defaultUserFile = if (isCmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER"
            // The active profile id and both general-vendor flags are read from this file, wrapped
            // for the active profile when multi-profile is enabled.
            var sdkPreferences: SharedPreferences = context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE
            )
            if (BooleanHelper.isTrue(
                    PreferencesFactory(context, defaultUserFile, Context.MODE_PRIVATE).getPreferences()
                        .all["OT_ENABLE_MULTI_PROFILE"]?.toString()
                )
            ) {
                val activeProfileId = sdkPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                sdkPreferences = if (isCmpEnabled) {
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                    MultiProfilePreferences(context, sdkPreferences, activeProfileId)
                } else {
                    MultiProfilePreferences(context, sdkPreferences, activeProfileId)
                }
            }

            val cmpPreferences = context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE
            )
            if (BooleanHelper.isTrue(
                    PreferencesFactory(context, defaultUserFile, Context.MODE_PRIVATE).getPreferences()
                        .all["OT_ENABLE_MULTI_PROFILE"]?.toString()
                )
            ) {
                val activeProfileId = cmpPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                if (isCmpEnabled) {
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                    MultiProfilePreferences(context, cmpPreferences, activeProfileId)
                } else {
                    MultiProfilePreferences(context, cmpPreferences, activeProfileId)
                }
            }

            // Both flags must be true before anything is changed, and either one missing counts as
            // false.
            if (!sdkPreferences.getBoolean("OT_GENERAL_VENDORS_CONFIGURED", false) ||
                !sdkPreferences.getBoolean("OT_GENERAL_VENDORS_TOGGLE_CONFIGURED", false)
            ) {
                OTLogger.log("CustomGroupDetails", Log.DEBUG, "updateCMPGeneralVendorConsentForCategory: General vendor toggle not enabled, skipping.")
                return
            }

            // Find all general vendor IDs for this category
            val generalVendorIds = getGeneralVendorIdsForCategory(groupId)
            if (generalVendorIds.isEmpty()) {
                OTLogger.log("CustomGroupDetails", Log.DEBUG, "updateCMPGeneralVendorConsentForCategory: No general vendors linked to category $groupId")
                return
            }

            // For each general vendor, check its toggle status and linked categories
            val vendorJsonMap = sdk.getVendorListUI("general") ?: JSONObject()
            // An empty vendor list UI or a null result ends the method before any vendor is
            // touched.
            if (JsonUtils.isNullOrEmpty(vendorJsonMap) || vendorJsonMap.length() == 0) {
                OTLogger.log("CustomGroupDetails", Log.DEBUG, "updateCMPGeneralVendorConsentForCategory: General vendor list is empty.")
                return
            }

            for (vendorId in generalVendorIds) {
                // Ids collected from the groups that are not in the vendor list are ignored.
                if (vendorJsonMap.has(vendorId)) {
                    val vendorJson = vendorJsonMap.optJSONObject(vendorId)
                    if (JsonUtils.isNullOrEmpty(vendorJson)) continue
                    val selfConsent = vendorJson.optInt("toggleStatus", -1)
                    // Skip vendors with toggle status 2
                    if (selfConsent == 2) continue
                    if (status.not()) {
                        // If editing OFF, always set vendor to OFF
                        sdk.updateVendorConsent("general", vendorId, false)
                        OTLogger.log("CustomGroupDetails", Log.DEBUG, "updateCMPGeneralVendorConsentForCategory: Vendor $vendorId set OFF (category $groupId turned OFF)")
                    } else {
                        // If editing ON, only set vendor ON if all linked categories are ON
                        val linkedGroupIds = vendorJson.optJSONArray("linkedGroupIds")
                        // allLinkedOn starts false, so a vendor with no linked group ids is never
                        // turned on.
                        var allLinkedOn = false
                        if (vendorJson.let { JsonUtils.isNullOrEmpty(it) }.not() && !JsonUtils.isNullOrEmpty(linkedGroupIds) && linkedGroupIds.length() != 0) {
                            allLinkedOn = true
                            for (j in 0 until linkedGroupIds.length()) {
                                val linkedGroupId = linkedGroupIds.optString(j, "")
                                // Blank linked ids are skipped rather than counted as off. For
                                // example, with ["C0002","","C0004"], C0002 at 1 and C0004 at 0,
                                // the check fails on C0004.
                                if (StringUtils.isNullOrEmpty(linkedGroupId).not() && sdk.getPurposeConsentLocal(linkedGroupId) != 1) {
                                    allLinkedOn = false
                                    break
                                }
                            }
                        }
                        if (allLinkedOn) {
                            sdk.updateVendorConsent("general", vendorId, true)
                            OTLogger.log("CustomGroupDetails", Log.DEBUG, "updateCMPGeneralVendorConsentForCategory: Vendor $vendorId set ON (all linked categories are ON)")
                        } else {
                            OTLogger.log("CustomGroupDetails", Log.DEBUG, "updateCMPGeneralVendorConsentForCategory: Vendor $vendorId remains OFF (not all linked categories are ON)")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogHelper.logError(
                e, StringBuilder("updateCMPGeneralVendorConsentForCategory: Error updating general vendor status: "), Log.ERROR,
                "CustomGroupDetails"
            )
        }
    }

    /**
     * Returns the domain parent id stored for the group, or null if the group has no entry. A
     * missing map falls back to "{}" and so yields null. A malformed stored map makes the
     * JSONObject constructor throw, and this method does not catch it.
     */
    @Nullable
    fun validateDomainParentId(@NonNull groupId: String): String? {
        val parentIdMap = otPreferences.ottPrefs.getPreferences().getString("DOMAIN_PARENT_ID_MAP", "{}")
        val jsonParentIdMap = JSONObject(parentIdMap!!)
        val domainParentId: String?
        if (jsonParentIdMap.has(groupId)) {
            domainParentId = jsonParentIdMap.getString(groupId)
        } else return null
        return domainParentId
    }
}
