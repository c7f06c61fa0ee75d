/*
 * Lets callers skip a missing org.json object or array and an empty one with a single check.
 */
package com.lansano.otpublishers.headless.Internal

import org.json.JSONArray
import org.json.JSONObject

/** Null-or-empty checks for org.json values. */
object JsonUtils {

    @JvmStatic
    fun isNullOrEmpty(json: JSONObject?): Boolean = json == null || json.length() == 0

    @JvmStatic
    fun isNullOrEmpty(json: JSONArray?): Boolean = json == null || json.length() == 0
}
