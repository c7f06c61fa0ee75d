package com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils

import org.json.JSONArray
import org.json.JSONObject

/** Helpers over the preference-center groups (OT_CMP_PC_GROUPS). */
object GroupIdUtils {

    /**
     * The top-level groups as categories: a copy of each group with its groupId also under
     * "CustomGroupId", the key category readers look up.
     */
    @JvmStatic
    fun getCategories(groups: JSONArray): JSONArray {
        val categories = JSONArray()
        for (i in 0 until groups.length()) {
            val group = groups.optJSONObject(i) ?: continue
            // Adding the key to a copy leaves the caller's group untouched. Entries that are not
            // objects are skipped, and a group without an id gets "".
            categories.put(JSONObject(group.toString()).put("CustomGroupId", group.optString("groupId")))
        }
        return categories
    }

    /** The ids of the top-level groups (a group's SDK list takes in its subgroups' SDKs). */
    @JvmStatic
    fun getGroupIds(groups: JSONArray): List<String> {
        val ids = ArrayList<String>()
        for (i in 0 until groups.length()) {
            // Entries that are not objects, and groups with no or empty groupId, are left out.
            // Subgroups are never listed.
            val groupId = groups.optJSONObject(i)?.optString("groupId").orEmpty()
            if (groupId.isNotEmpty()) ids.add(groupId)
        }
        return ids
    }
}
