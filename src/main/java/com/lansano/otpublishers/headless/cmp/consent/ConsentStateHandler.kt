/*
 * Keeps consent state for purpose groups, legitimate interest and SDKs as JSON maps of id to
 * status, loaded from the active profile's preferences at construction. The update methods only
 * stage booleans in pending maps, after checking that the id is known, not always active or
 * no-toggle, and allowed by the age gate. flushPendingConsent or updateAllConsent copies staged
 * values in as 1 or 0, writes all three maps back and clears the staging. updateAllConsent can
 * also set one status on every known id and passes the ids whose value changed to
 * ConsentPersister. Setting a linked category to 1 turns the global opt-out UI flag back on.
 */
package com.lansano.otpublishers.headless.cmp.consent

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.lansano.otpublishers.headless.Internal.Helper.ConsentHelper
import com.lansano.otpublishers.headless.Internal.Helper.ConsentPersister
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.AgeGateStore
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the current state of user consent and sdk.
 * Initializes and syncs consent status from SharedPreferences.
 */
internal class ConsentStateHandler(private val context: Context) {

    /**
     * Group id to saved consent status. Its keys decide which groups updateConsentStatus accepts,
     * so a group never saved here cannot be staged.
     */
    var consentStatusMap: JSONObject = JSONObject()
    /**
     * Group id to legitimate interest status. A value of -1, or one that optInt cannot read, marks
     * a group that is skipped by staging and by most saves.
     */
    internal var legIntStatusMap: JSONObject = JSONObject()
    /**
     * Only the keys of these two maps are checked: listed SDKs are never staged, and no save
     * overwrites their values.
     */
    var alwaysActiveSdks: JSONObject = JSONObject()
    var noToggleSdks: JSONObject = JSONObject()
    /**
     * Staged SDK toggles. getSdkConsentStatus reads this first, so a staged value wins over the
     * saved one until it is flushed.
     */
    private var pendingSdkConsent = JSONObject()
    var sdkIdsMap: JSONObject = JSONObject()
    /**
     * Resolved once at construction, so later saves go to that profile even if the active profile
     * changes; getSdkConsentStatus resolves the preferences again on each call.
     */
    private val preferences: SharedPreferences?
    private val ageGateStore by lazy { AgeGateStore(context) }
    /**
     * Only loaded at construction; no method here changes it, so its keys stay excluded for the
     * life of the object.
     */
    private var alwaysActiveGroups: JSONObject = JSONObject()
    internal var pendingConsent: JSONObject = JSONObject()
    internal var pendingLegInt: JSONObject = JSONObject()

    /**
     * A map stays empty when its key is missing or holds an empty string. A non-empty value that
     * is not valid JSON makes the JSONObject constructor throw JSONException, and construction
     * fails.
     */
    init {

        preferences = getSharedPref(context)
        val savedPreferences = getSharedPref(context)!!

        // Load saved status maps from preferences
        savedPreferences.getString("OT_CMP_CONSENT_STATUS_MAP", "")?.let {
            if (it.isNotEmpty()) consentStatusMap = JSONObject(it)
        }
        savedPreferences.getString("OT_CMP_LI_STATUS_MAP", "")?.let {
            if (it.isNotEmpty()) legIntStatusMap = JSONObject(it)
        }
        savedPreferences.getString("OT_CMP_SDK_IDS", "")?.let {
            if (it.isNotEmpty()) sdkIdsMap = JSONObject(it)
        }
        savedPreferences.getString("OT_CMP_ALWAYS_ACTIVE_GROUPS", "")?.let {
            if (it.isNotEmpty()) alwaysActiveGroups = JSONObject(it)
        }
        savedPreferences.getString("OT_CMP_ALWAYS_ACTIVE_SDKS", "")?.let {
            if (it.isNotEmpty()) alwaysActiveSdks = JSONObject(it)
        }
        savedPreferences.getString("OT_CMP_NO_TOGGLE_SDKS", "")?.let {
            if (it.isNotEmpty()) noToggleSdks = JSONObject(it)
        }
        pendingConsent = JSONObject()
        pendingLegInt = JSONObject()

    }

    /**
     * Returns the preferences of the active profile when multi-profile is enabled,
     * else the default CMP preferences.
     */
    private fun getSharedPref(context: Context): SharedPreferences? {
        // Example: with CMP enabled, multi-profile on and active id "p1", MultiProfilePreferences
        // for "p1" is returned. With multi-profile off, the default file is returned whatever
        // CmpConfig says. A missing active id is passed on as an empty string.
        var isMultiProfile = false
        val defaultPreferences = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
            Context.MODE_PRIVATE
        )
        var cmpProfilePreferences: SharedPreferences? = null
        var profilePreferences: SharedPreferences? = null
        if (CmpConfig.isCmpEnabled && isMultiProfileEnabled(context)) {
            isMultiProfile = true
            val activeProfileId = defaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
            cmpProfilePreferences = MultiProfilePreferences(context, defaultPreferences, activeProfileId)
        } else if (isMultiProfileEnabled(context)) {
            isMultiProfile = true
            val activeProfileId = defaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            profilePreferences = ProfilePreferences(context, defaultPreferences, activeProfileId)
        }
        return if (CmpConfig.isCmpEnabled && isMultiProfile) {
            cmpProfilePreferences
        } else if (isMultiProfile) {
            profilePreferences
        } else {
            defaultPreferences
        }
    }

    /**
     * The flag is read from a different preferences file depending on whether CMP is enabled, and
     * counts as false when unset.
     */
    private fun isMultiProfileEnabled(context: Context): Boolean {
        val factory = if (CmpConfig.isCmpEnabled) {
            PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
        } else {
            PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        }
        return PreferenceHelper.getBoolean(false, factory.preferences, "OT_ENABLE_MULTI_PROFILE")
    }

    /**
     * Updates the local status of a group, skips always-active group ids.
     */
    fun updateConsentStatus(groupId: String, status: Boolean) {
        // Unknown or excluded ids are dropped without logging. Staging the same group twice keeps
        // only the last value.
        if (consentStatusMap.has(groupId) && !alwaysActiveGroups.has(groupId)
            && ageGateStore.isConsentAllowed(groupId)
        ) {
            pendingConsent.put(groupId, status)
            OTLogger.log(
                "OTCMP",
                "updateConsentStatus: $status for $groupId , $pendingConsent"
            )
        }
    }

    /**
     * Updates the local legitimate interest status.
     */
    fun updateLegIntStatus(groupId: String, status: Boolean) {
        // has() alone is not enough: a group whose saved value is -1 is present but still refused.
        if (legIntStatusMap.has(groupId) && !alwaysActiveGroups.has(groupId)
            && ageGateStore.isConsentAllowed(groupId)
            && legIntStatusMap.optInt(groupId, -1) != -1
        ) {
            pendingLegInt.put(groupId, status)
            OTLogger.log("OTCMP", "updateLegIntStatus: $status for $groupId")
        }
    }

    /**
     * Updates the local status of an SDK, skips always-active and no-toggle SDKs,
     * or toggles that belong to restricted groups.
     */
    fun updateSdkConsentStatus(sdkId: String, status: Boolean) {
        if (sdkIdsMap.has(sdkId) && !alwaysActiveSdks.has(sdkId)
            && !noToggleSdks.has(sdkId)
        ) {
            // The group is looked up only after the id checks. An SDK with no group, or an empty
            // group id, is staged without asking the age gate.
            val groupID = ConsentHelper(context).getGroupIdForSdk(sdkId)
            if (groupID.isNullOrEmpty() || ageGateStore.isConsentAllowed(groupID)) {
                pendingSdkConsent.put(sdkId, status)
                OTLogger.log(
                    "OTCMP",
                    "updateSDKConsentStatus: $status for $sdkId , $pendingSdkConsent"
                )
            }
        }
    }

    /**
     * Updates the status of an all SDKS.
     */
    fun updateAllSdkStatus(sdkIdObject: JSONArray, status: Boolean) {
        // A JSONException on one element stops the loop. SDKs handled before it stay staged and
        // the rest are skipped.
        try {
            for (i in 0 until sdkIdObject.length()) {
                updateSdkConsentStatus(sdkIdObject.get(i).toString(), status)
            }
            OTLogger.debug("OTCMP", "Updated All SDK status for  - $pendingSdkConsent")
        } catch (e: JSONException) {
            OTLogger.error("OTCMP", "Error while updating all sdk status " + e.message)
        }
    }

    /**
     * Returns the consent status of a given SDK.
     */
    fun getSdkConsentStatus(sdkId: String): Int {
        // A staged boolean goes through ConsentAnonymity.fromFlag, and a saved int goes through
        // ConsentAnonymity.toStatus. The saved string is read rather than the in-memory sdkIdsMap,
        // and -1 is returned when the SDK is neither staged nor saved.
        if (pendingSdkConsent.has(sdkId)) {
            return ConsentAnonymity.fromFlag(pendingSdkConsent.optBoolean(sdkId))
        }
        // Reads the active profile preferences, where the SDK map is saved.
        val sp: SharedPreferences = getSharedPref(context)!!
        var sdkStatusObject = JSONObject()
        val savedSdkIds = sp.getString("OT_CMP_SDK_IDS", "")
        if (!savedSdkIds.isNullOrEmpty()) {
            // Invalid JSON in the saved string throws here rather than returning -1.
            sdkStatusObject = JSONObject(savedSdkIds)
        }
        OTLogger.debug("OneTrust", "SDK Status Object - $sdkStatusObject")
        if (sdkStatusObject.has(sdkId)) {
            return ConsentAnonymity.toStatus(sdkStatusObject.getInt(sdkId))
        }
        return -1
    }

    /**
     * Applies the pending consent changes to the status maps and saves them to SharedPreferences.
     */
    fun flushPendingConsent() {
        // Pending booleans are saved as 1 or 0; the pending maps are cleared once saved.
        var iterator = pendingConsent.keys()
        // The always-active and age-gate checks run again here, so a group staged earlier can
        // still be refused. Each applied group may re-enable the global opt-out UI.
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = if (pendingConsent.optBoolean(key, false)) 1 else 0
            if (!alwaysActiveGroups.has(key) && ageGateStore.isConsentAllowed(key)) {
                consentStatusMap.put(key, value)
                resetGlobalOptOutUi(value, key)
            }
        }
        iterator = pendingLegInt.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = if (pendingLegInt.optBoolean(key, false)) 1 else 0
            // Unlike the group loop, either condition alone lets a value through: a real saved
            // value, or age-gate approval.
            if (legIntStatusMap.optInt(key, -1) != -1 || ageGateStore.isConsentAllowed(key)) {
                legIntStatusMap.put(key, value)
            }
        }
        iterator = pendingSdkConsent.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = if (pendingSdkConsent.optBoolean(key, false)) 1 else 0
            // The SDK loop repeats the exclusion checks but does not ask the age gate.
            if (!alwaysActiveSdks.has(key) && !noToggleSdks.has(key)) {
                sdkIdsMap.put(key, value)
            }
        }

        // All three maps are written together through apply(), which persists asynchronously. The
        // in-memory maps already hold the new values either way.
        val editor = preferences?.edit()
        if (editor != null) {
            editor.putString("OT_CMP_CONSENT_STATUS_MAP", consentStatusMap.toString())
            editor.putString("OT_CMP_LI_STATUS_MAP", legIntStatusMap.toString())
            editor.putString("OT_CMP_SDK_IDS", sdkIdsMap.toString())
            editor.apply()
        }
        clearPending()
    }

    /** Drops the staged changes once they are saved, so no later read or save applies them again. */
    private fun clearPending() {
        pendingConsent = JSONObject()
        pendingLegInt = JSONObject()
        pendingSdkConsent = JSONObject()
    }

    /**
     * Subgroups are changed through the SDK's public update methods, not through the maps here. A
     * subgroup takes consent only if consentToggleStatus is not 2 and consentStatus is 0 or more;
     * missing fields read as 0, so they pass. Its SDKs follow the group. A missing groupId makes
     * getString throw.
     */
    fun updateSubGroupsConsent(
        subGroups: JSONArray,
        status: Boolean,
        isLegIntGroup: Boolean,
        sdk: OTPublishersHeadlessSDK
    ) {
        for (i in 0 until subGroups.length()) {
            val subGroup = subGroups.getJSONObject(i)
            val isConsentEnabled =
                subGroup.optInt("consentToggleStatus") != 2 && subGroup.optInt("consentStatus") > -1
            val id = subGroup.getString("groupId")
            if (!isLegIntGroup) {
                if (isConsentEnabled) {
                    sdk.updatePurposeConsent(id, status)
                    updateGroupSdkConsent(
                        sdk,
                        id,
                        status
                    )
                }
            } else {
                // Legitimate interest is set only where the SDK reports a local value of 0 or
                // more.
                if (sdk.getPurposeLegitInterestLocal(id) >= 0) {
                    sdk.updatePurposeLegitInterest(id, status)
                }
            }
        }
    }

    /**
     * Every SDK id that ConsentHelper lists for the group is set through the SDK. An error on one
     * id is logged and the loop carries on.
     */
    fun updateGroupSdkConsent(sdk: OTPublishersHeadlessSDK, groupId: String, status: Boolean) {
        val helper = ConsentHelper(context)
        val sdks: JSONArray = helper.getSdkIdsForGroup(groupId)
        OTLogger.debug("OneTrust", "SDKs of group : $groupId is $sdks")
        for (j in 0 until sdks.length()) {
            try {
                sdk.updateSDKConsentStatus(sdks[j].toString(), status)
            } catch (e: JSONException) {
                OTLogger.error("OneTrust", "Error in setting group sdk status " + e.message)
            }
        }
    }

    private fun isLinkedCategory(groupId: String): Boolean {
        val linkedCategoryIds = getLinkedCategoryIds()
        return linkedCategoryIds.contains(groupId)
    }

    /**
     * Only a change to 1 on a linked category sets the flag; a status of 0 leaves it as it is.
     */
    private fun resetGlobalOptOutUi(status: Int, groupId: String) {
        if (status == 1 && isLinkedCategory(groupId)) {
            OTLogger.log(
                "OTCMPConsentStateHandler",
                "Linked category $groupId set to status 1, resetting shouldShowGlobalOptOutUI flag to true"
            )
            GlobalOptOutDSARManager.setShouldShowGlobalOptOutUi(context, true)
        }
    }

    /**
     * With updateAll false, status is written to every known group, legitimate interest entry and
     * SDK, under the same exclusions as staging. With updateAll true, only the pending maps are
     * applied. Example: group G saved as 0 with status 1 puts G:1 into groupConsentChanges and G
     * becomes 1. Both paths save, clear staging and report changes.
     */
    fun updateAllConsent(status: Int, updateAll: Boolean, updateOnlyPCa: Boolean) {
        var keys: Iterator<String>
        val groupConsentChanges = JSONObject()
        val sdkConsentChanges = JSONObject()

        if (!updateAll) {
            keys = consentStatusMap.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                // The change is collected before the put, so collectStatusChange compares against
                // the old value; swapping the two would record nothing.
                collectStatusChange(id, status, groupConsentChanges, consentStatusMap)
                if (!alwaysActiveGroups.has(id)
                    && ageGateStore.isConsentAllowed(id)
                ) {
                    consentStatusMap.put(
                        id, status
                    )
                    if (status == 1) {
                        resetGlobalOptOutUi(status, id)
                    }
                }
            }
            keys = legIntStatusMap.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                if (legIntStatusMap.optInt(id, -1) == -1
                    || !ageGateStore.isConsentAllowed(id)
                ) {
                    continue
                }
                // When updateOnlyPCa is true, a status of 0 leaves legitimate interest untouched,
                // while 1 is always applied.
                if (status == 1 || !updateOnlyPCa) {
                    legIntStatusMap.put(id, status)
                }
            }
            keys = sdkIdsMap.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                collectStatusChange(id, status, sdkConsentChanges, sdkIdsMap)
                if (!alwaysActiveSdks.has(id)
                    && !noToggleSdks.has(id)
                ) {
                    sdkIdsMap.put(id, status)
                }
            }
        } else {
            keys = pendingConsent.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                val value = if (pendingConsent.optBoolean(id, false)) 1 else 0
                collectStatusChange(id, value, groupConsentChanges, consentStatusMap)
                if (!alwaysActiveGroups.has(id)
                    && ageGateStore.isConsentAllowed(id)
                ) {
                    consentStatusMap.put(
                        id, value
                    )
                    if (value == 1) {
                        this.resetGlobalOptOutUi(value, id)
                    }
                }
            }
            keys = pendingLegInt.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                val value = if (pendingLegInt.optBoolean(id, false)) 1 else 0
                // This skips only when both conditions hold, so either a real saved value or
                // age-gate approval lets the value through. The branch above skips on either
                // condition.
                if (legIntStatusMap.optInt(id, -1) == -1
                    && !ageGateStore.isConsentAllowed(id)
                ) {
                    continue
                }
                legIntStatusMap.put(id, value)
            }
            keys = pendingSdkConsent.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                val value = if (pendingSdkConsent.optBoolean(id, false)) 1 else 0
                collectStatusChange(id, value, sdkConsentChanges, sdkIdsMap)
                if (!alwaysActiveSdks.has(id)
                    && !noToggleSdks.has(id)
                ) {
                    sdkIdsMap.put(id, value)
                }
            }
        }

        // The write happens before pending is cleared. Staging is cleared on both paths, even
        // though the first path never read it.
        val editor = preferences?.edit()
        if (editor != null) {
            editor.putString("OT_CMP_CONSENT_STATUS_MAP", consentStatusMap.toString())
            editor.putString("OT_CMP_LI_STATUS_MAP", legIntStatusMap.toString())
            editor.putString("OT_CMP_SDK_IDS", sdkIdsMap.toString())
            editor.apply()
        }
        clearPending()

        // Groups and SDKs go to ConsentPersister in separate calls. Only ids whose value actually
        // changed are included, and an empty object is passed when nothing changed.
        val consentPersister = ConsentPersister(context)
        consentPersister.saveConsentStatus(groupConsentChanges)
        consentPersister.saveConsentStatus(sdkConsentChanges)
    }

    /**
     * The saved config is parsed on every call, so each group applied in a loop parses it again.
     * Any exception or missing config gives an empty set, and then no category counts as linked.
     */
    private fun getLinkedCategoryIds(): Set<String> {
        return try {
            val config =
                GlobalOptOutData.GlobalOptOutDataParser.fromSavedConfig(context)
            config?.let {
                it.linkedCategories.map { category -> category.id }.toSet()
            } ?: emptySet()
        } catch (e: Exception) {
            OTLogger.log(
                "OTCMPConsentStateHandler",
                "Error getting linked category IDs: ${e.message}"
            )
            emptySet()
        }
    }

    /**
     * An id is recorded only if statusMap holds it with an int different from status.
     * Always-active ids are skipped only for status 0, so switching one on can still be recorded.
     * No-toggle and age-refused ids are always skipped, and SDK ids are also checked against the
     * age gate. Example: sdkIdsMap {S:0} with status 1 records S:1; with status 0 nothing is
     * recorded.
     */
    private fun collectStatusChange(
        id: String,
        status: Int,
        changes: JSONObject,
        statusMap: JSONObject
    ) {
        if (status == 0 && (alwaysActiveSdks.has(id) || alwaysActiveGroups.has(id))) return
        if (noToggleSdks.has(id)
            || !ageGateStore.isConsentAllowed(id)
        ) return

        if (statusMap.has(id) && statusMap.getInt(id) != status) {
            changes.put(id, status)
        }
    }

}
