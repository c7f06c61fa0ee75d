/*
 * Passes each general vendor list it receives straight to submitList on the fragment's
 * generalVendorAdapter.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

internal class GeneralVendorListHandler(private val fragment: VendorListFragment) :
    (List<DecisionVendor>) -> Unit {
    override fun invoke(p1: List<DecisionVendor>) {
        fragment.generalVendorAdapter.submitList(p1)
    }
}
