/*
 * Passes each IAB vendor list it receives straight to submitList on the fragment's
 * iabVendorAdapter.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

internal class IabVendorListHandler(private val fragment: VendorListFragment) :
    (List<DecisionVendor>) -> Unit {
    override fun invoke(p1: List<DecisionVendor>) {
        fragment.iabVendorAdapter.submitList(p1)
    }
}
