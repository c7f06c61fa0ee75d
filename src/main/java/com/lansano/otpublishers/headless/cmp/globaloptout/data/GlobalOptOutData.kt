/*
 * Turns the global opt-out JSON saved by ConsentDataManager into an immutable GlobalOptOutData
 * value, or null when there is none. GlobalOptOutDataParser.fromSavedConfig is the only entry
 * point. It checks the context, reads the stored JSON, builds the LinkedCategory list, fills each
 * text field from its key or a built-in default, and logs the outcome. Any exception while reading
 * or parsing is caught and turned into null, so callers get the same null for missing, unreadable
 * or malformed data.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout.data

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.cmp.ConsentDataManager

/**
 * Model class representing global opt-out configuration data
 */
data class GlobalOptOutData(
    val linkedCategories: ArrayList<LinkedCategory>,
    val confirmationMessage: String,
    val instructionalMessage: String,
    val communicationMedium: String,
    val submitButtonText: String,
    val closeButtonText: String,
    val cancelButtonText: String,
    val inputValidationError: String,
    val submissionError: String,
    val mobileSectionHeader: String,
    val emailFieldPlaceholderText: String
) {
    
    /**
     * Model class for linked category
     */
    data class LinkedCategory(
        val id: String,
        val groupName: String
    )

    /**
     * Utility class to parse global opt-out data from saved configuration
     */
    object GlobalOptOutDataParser {
        
        /**
         * Parse global opt-out data from saved configuration
         * @param context Application context to access ConsentDataManager
         * @return GlobalOptOutData object if data exists and can be parsed, null otherwise
         */
        @JvmStatic
        fun fromSavedConfig(context: Context?): GlobalOptOutData? {
            // A null context returns early, before any ConsentDataManager is built.
            if (context == null) {
                OTLogger.info("GlobalOptOutData", "Context is null, cannot parse saved global opt-out data")
                return null
            }
            
            // The try covers building ConsentDataManager as well as parsing, so a failure while
            // reading storage also ends in the catch below.
            return try {
                val consentDataManager = ConsentDataManager(context)
                val globalOptOutDataJSON = consentDataManager.getGlobalOptOutData()
                // Whether stored JSON exists is what decides the feature: present counts as
                // enabled, absent counts as disabled and yields null.
                if (globalOptOutDataJSON != null) {
                    OTLogger.info("GlobalOptOutData", "Global opt-out data found in saved config - enabled: true")
                    
                    // A missing or non-array "linkedCategories" gives an empty list rather than a
                    // failure.
                    val linkedCategoriesArray = globalOptOutDataJSON.optJSONArray("linkedCategories")
                    val linkedCategories = arrayListOf<LinkedCategory>()
                    if (linkedCategoriesArray != null) {
                        for (i in 0 until linkedCategoriesArray.length()) {
                            // Entries that are not JSON objects are skipped, so the list can be
                            // shorter than the array: [{"id":"C1","groupName":"Ads"}, "x"] yields
                            // one LinkedCategory. A category object lacking "id" or "groupName"
                            // still gets added, with an empty string for that field.
                            val categoryJSON = linkedCategoriesArray.optJSONObject(i)
                            if (categoryJSON != null) {
                                linkedCategories.add(
                                    LinkedCategory(
                                        id = categoryJSON.optString("id", ""),
                                        groupName = categoryJSON.optString("groupName", "")
                                    )
                                )
                            }
                        }
                    }
                    
                    // Each absent key falls back to the default next to it. For example, JSON
                    // without "communicationMedium" gives "EMAIL". The confirmation and
                    // instructional messages default to empty strings.
                    val parsed = GlobalOptOutData(
                        linkedCategories = linkedCategories,
                        confirmationMessage = globalOptOutDataJSON.optString("confirmationMessage", ""),
                        instructionalMessage = globalOptOutDataJSON.optString("instructionalMessage", ""),
                        communicationMedium = globalOptOutDataJSON.optString("communicationMedium", "EMAIL"),
                        submitButtonText = globalOptOutDataJSON.optString("submitButtonText", "Submit Opt-Out"),
                        closeButtonText = globalOptOutDataJSON.optString("closeButtonText", "Close"),
                        cancelButtonText = globalOptOutDataJSON.optString("cancelButtonText", "Cancel"),
                        inputValidationError = globalOptOutDataJSON.optString("inputValidationError", "Please enter a valid input"),
                        submissionError = globalOptOutDataJSON.optString("submissionError", "Submission error, we will retry automatically."),
                        mobileSectionHeader = globalOptOutDataJSON.optString("mobileSectionHeader", "Global Opt-Out"),
                        emailFieldPlaceholderText = globalOptOutDataJSON.optString("emailFieldPlaceholderText", "name@email.com")
                    )
                    
                    // The logged count is the parsed list size, after non-object entries were
                    // dropped.
                    OTLogger.info("GlobalOptOutData", "Global opt-out data parsed successfully from saved config with ${parsed.linkedCategories.size} linked categories")
                    parsed
                } else {
                    OTLogger.info("GlobalOptOutData", "Global opt-out data not found in saved config - enabled: false")
                    null
                }
            } catch (e: Exception) {
                // Exceptions are logged by message only and swallowed, so the caller cannot tell a
                // parse error from missing data.
                OTLogger.error("GlobalOptOutData", "Error parsing saved global opt-out data: ${e.message}")
                null
            }
        }
    }
}
