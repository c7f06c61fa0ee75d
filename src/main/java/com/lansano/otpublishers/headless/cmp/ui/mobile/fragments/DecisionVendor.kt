package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

/**
 * One row of the vendor list: a vendor of the list [type] ("iab", "google" or "general") with its
 * consent as the SDK holds it (1 given, 0 withheld, -1 unknown), staged toggles included.
 */
data class DecisionVendor(
    val id: String,
    val name: String,
    val consent: Int,
    val type: String
)
