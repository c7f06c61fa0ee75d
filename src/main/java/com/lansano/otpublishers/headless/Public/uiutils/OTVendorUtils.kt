package com.lansano.otpublishers.headless.Public.uiutils

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Vendor-list helpers for the consent screens.
 */
class OTVendorUtils(private val context: Context) {

    /**
     * The vendors of [vendors] (IAB vendor list by vendor id) that declare at least one of the
     * [selectedPurposes] (preference-center group id to group type). A group's IAB number is its
     * "purposeId", else the digits after the last "_" of its id; its type picks the vendor field:
     * special features, features, special purposes, else purposes and legitimate-interest purposes.
     */
    fun getVendorsByPurpose(selectedPurposes: HashMap<*, *>, vendors: JSONObject): JSONObject? {
        // Read from the stored groups once per call, not once per vendor.
        val purposeIds = purposeIdsOf(ConsentDataManager(context).getPcGroups())
        val result = JSONObject()
        try {
            val keys = vendors.keys()
            while (keys.hasNext()) {
                val vendorId = keys.next()
                // An entry that is not an object is skipped.
                val vendor = vendors.optJSONObject(vendorId) ?: continue
                // E.g. a group "IAB2_3" without a purposeId matches purpose "3". A group id
                // without "_" is used whole.
                val matches = selectedPurposes.entries.any { (groupId, type) ->
                    val number = purposeIds[groupId.toString()] ?: groupId.toString().substringAfterLast('_')
                    // A null type becomes "", which checks purposes and legIntPurposes.
                    fieldsFor(type?.toString().orEmpty()).any { declares(vendor.optJSONArray(it), number) }
                }
                if (matches) result.put(vendorId, vendor)
            }
        } catch (e: JSONException) {
            // The vendors matched before the error are still returned, and the result is never
            // null.
            OTLogger.error("OTVendorUtils", "error while filtering vendors by purpose, err: " + e.message)
        }
        return result
    }

    private fun fieldsFor(type: String): List<String> {
        val upper = type.uppercase()
        return when {
            // Order matters: "SPL_FEATURE" contains "FEATURE", so it has to be tested first.
            upper.contains("SPL_FEATURE") -> listOf("specialFeatures")
            upper.contains("FEATURE") -> listOf("features")
            upper.contains("SPL_PURPOSE") -> listOf("specialPurposes")
            else -> listOf("purposes", "legIntPurposes")
        }
    }

    private fun declares(ids: JSONArray?, number: String): Boolean {
        if (ids == null) return false
        for (i in 0 until ids.length()) {
            // Compared as strings, so a numeric 3 in the vendor's array matches "3".
            if (ids.optString(i) == number) return true
        }
        return false
    }

    /** groupId -> purposeId of every group and subgroup that has one. */
    private fun purposeIdsOf(groups: JSONArray): Map<String, String> {
        val ids = HashMap<String, String>()
        for (i in 0 until groups.length()) {
            val group = groups.optJSONObject(i) ?: continue
            val purposeId = group.optString("purposeId")
            // A group without a purposeId gets no entry and falls back to its id's suffix. Its
            // children are still read.
            if (purposeId.isNotEmpty()) ids[group.optString("groupId")] = purposeId
            group.optJSONArray("children")?.let { ids.putAll(purposeIdsOf(it)) }
        }
        return ids
    }
}
