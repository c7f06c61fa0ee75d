/*
 * Passes each Google vendor list it receives straight to submitList on the fragment's
 * googleVendorAdapter.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

internal class GoogleVendorListHandler(private val fragment: VendorListFragment) :
    (List<DecisionVendor>) -> Unit {
    override fun invoke(p1: List<DecisionVendor>) {
        fragment.googleVendorAdapter.submitList(p1)
    }
}
