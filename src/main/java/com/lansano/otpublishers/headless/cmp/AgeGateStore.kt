package com.lansano.otpublishers.headless.cmp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Public.DataModel.ProfileAgeRange
import com.lansano.otpublishers.headless.cmp.preference.CmpPreferences
import org.json.JSONException
import org.json.JSONObject

/**
 * Exposes age-gate state persisted by the CMP. Restrictions are read from the prompts
 * config JSON ([ConsentDataManager.getPromptsData]) via [isConsentAllowed]. The
 * toggle-disable reason is retrieved via [getToggleDisableHint].
 */
internal class AgeGateStore(private val context: Context) {

    /**
     * The backing store is picked once, when the instance is built, so a profile switch made later
     * is not seen by this instance.
     */
    private val preferences: SharedPreferences = run {
        val defaultPreference = context.getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)

        // The profile format decides which file holds the multi-profile flag, so the same device
        // can give a different answer under each format.
        val profilePreferencesFactory = if (CmpConfig.isCmpEnabled) {
            PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
        } else {
            PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        }
        val profilePreferences = profilePreferencesFactory.preferences

        // The active profile id is only looked up when the multi-profile flag is set; otherwise
        // every read and write goes to the default file.
        if (PreferenceHelper.getBoolean(false, profilePreferences,
                "OT_ENABLE_MULTI_PROFILE")
        ) {
            // With no active profile stored, an empty id is passed on to the profile store.
            val activeProfileId = defaultPreference.getString("OT_ACTIVE_PROFILE_ID", "")
            if (CmpConfig.isCmpEnabled) {
                OTLogger.log(
                    "OTCMP",
                    Log.DEBUG,
                    "activeprofileId = $activeProfileId"
                )
                MultiProfilePreferences(context, defaultPreference, activeProfileId)
            } else {
                ProfilePreferences(context, defaultPreference, activeProfileId)
            }
        } else {
            defaultPreference
        }
    }

    /**
     * Returns `true` when [range] differs from the stored age range, `false` otherwise.
     * A `null` [range] clears any stored value.
     */
    fun hasAgeRangeChanged(range: ProfileAgeRange?): Boolean {
        val existing = getAgeRange()
        // A null range counts as a change only when something was stored, and it deletes the
        // stored value as a side effect.
        if (range == null) {
            if (existing != null) {
                preferences.edit().remove(AGE_GATE_KEY).apply()
                OTLogger.log("OTCMP", "AgeGate: cleared stored age range")
                return true
            }
            return false
        }

        // A non-null range is compared field by field; this method never writes it, so the caller
        // has to persist the new range.
        if (existing == null || existing.upperBound != range.upperBound || existing.lowerBound != range.lowerBound) {
            return true
        } else {
            OTLogger.log("OTCMP", "AgeGate: stored age range unchanged ($range)")
            return false
        }
    }

    /**
     * Returns the age range stored by the CMP. `null` when no range has been stored yet
     * or the stored value cannot be read.
     */
    fun getAgeRange(): ProfileAgeRange? {
        val stored = preferences.getString(AGE_GATE_KEY, null)
        // Both a missing key and an empty string mean no range.
        if (stored.isNullOrEmpty()) return null
        return try {
            val root = JSONObject(stored)
            // An explicit JSON null is read as an absent bound rather than as a parse error.
            val upper = if (root.has("upperBound") && !root.isNull("upperBound")) root.getInt("upperBound") else null
            val lower = if (root.has("lowerBound") && !root.isNull("lowerBound")) root.getInt("lowerBound") else null
            // A stored object with neither bound is read as no range at all.
            if (upper == null && lower == null) null else ProfileAgeRange(lowerBound = lower, upperBound = upper)
        } catch (e: JSONException) {
            OTLogger.error("OTCMP", "AgeGate: error parsing stored range: ${e.message}")
            null
        } catch (e: IllegalArgumentException) {
            OTLogger.error("OTCMP", "AgeGate: invalid stored range: ${e.message}")
            null
        }
    }

    /**
     * Returns `true` when [groupId] can be consented to, `false` when age restrictions apply.
     * Walks up the SDK group hierarchy — a group is only consentable if it and all its
     * ancestors are age-allowed. Restriction data is read from the prompts
     * config JSON ([ConsentDataManager.getPromptsData]), cross-matched by [groupId].
     */
    fun isConsentAllowed(groupId: String?): Boolean {
        // A missing group id is never blocked.
        if (groupId.isNullOrEmpty()) return true

        var currentGroupId: String = groupId
        if (!isGroupAgeAllowed(currentGroupId)) return false
        val visited = mutableSetOf<String>()
        // The visited set stops the walk if parent links form a cycle; a repeated id ends the loop
        // with consent allowed.
        while (visited.add(currentGroupId)) {
            // The loop also stops at a group with no parent.
            val parent = CmpPreferences(context).getParentGroupId(currentGroupId) ?: break
            if (!isGroupAgeAllowed(parent)) return false
            currentGroupId = parent
        }
        return true
    }

    /**
     * Returns the reason shown when a consent toggle is disabled due to age restrictions.
     * Reads `ageGate.toggleDisableHints` from the prompts JSON. Falls back to a generic
     * English message when absent.
     */
    fun getToggleDisableHint(): String {
        val promptsData = ConsentDataManager(context).getPromptsData()
        val hint = promptsData?.optJSONObject("ageGate")?.optString("toggleDisableHints", "")
        // A missing or empty hint falls back to the built-in English text.
        return hint.takeIf { it.isNullOrEmpty().not() } ?: "This purpose is unavailable for your age range and cannot be enabled."
    }

    /**
     * Reads the `ageGate.linkedCategories.list` array from the prompts JSON, finds the entry
     * whose `groupId` or `CustomGroupId` matches [groupId] (ignoring case), and checks whether
     * the current age range overlaps any of that entry's `ageGroups` sub-ranges. Returns
     * `true` (allowed) when no config exists.
     */
    fun isGroupAgeAllowed(groupId: String): Boolean {
        // No age range set by CMP — no restrictions apply
        val range = getAgeRange() ?: return true

        // The prompts data is reloaded on every call, and isConsentAllowed calls this once for
        // each level of the hierarchy.
        val promptsData = ConsentDataManager(context).getPromptsData()
        val linkedCategoriesArray = promptsData
            ?.optJSONObject("ageGate")
            ?.optJSONObject("linkedCategories")
            ?.optJSONArray("list")

        // Find the matching entry by groupId.
        var linkedCategory: JSONObject? = null
        if (linkedCategoriesArray != null) {
            for (i in 0 until linkedCategoriesArray.length()) {
                val obj = linkedCategoriesArray.optJSONObject(i) ?: continue
                // The id is matched case-insensitively against either field, and the first
                // matching entry wins.
                val objGroupId = obj.optString("groupId", "")
                val objCustomGroupId = obj.optString("CustomGroupId", "")
                if (objGroupId.equals(groupId, ignoreCase = true) || objCustomGroupId.equals(
                        groupId,
                        ignoreCase = true
                    )
                ) {
                    linkedCategory = obj
                    break
                }
            }
        }

        // No config entry for this groupId — not age-restricted
        if (linkedCategory == null) return true

        // A missing user bound is open-ended, e.g. lower 18 with no upper covers 18 up to
        // Int.MAX_VALUE.
        val userLower = range.lowerBound ?: 0
        val userUpper = range.upperBound ?: Int.MAX_VALUE

        // An entry with no age groups, or an empty list, places no restriction.
        val ageGroups = linkedCategory.optJSONArray("ageGroups") ?: return true
        if (ageGroups.length() <= 0) return true

        for (i in 0 until ageGroups.length()) {
            val ageGroup = ageGroups.optJSONObject(i) ?: continue
            val bucketLower = if (ageGroup.has("lowerBound")) ageGroup.optInt("lowerBound", 0) else 0
            // A missing bucket bound is open-ended in the same way.
            val bucketUpper = if (ageGroup.has("upperBound")) ageGroup.optInt("upperBound", Int.MAX_VALUE) else Int.MAX_VALUE
            // Any overlap with a listed age group blocks consent
            if (!(userLower > bucketUpper || userUpper < bucketLower)) return false
        }
        // Bounds are inclusive, e.g. user 16..17 against bucket 13..16 overlaps at 16 and is
        // blocked, while user 17..20 does not overlap it.
        return true
    }

    private companion object {
        const val AGE_GATE_KEY = "OT_AgeGate"
    }
}
