/*
 * Forwards a vendor consent map to the fragment's applyConsentMap only while isConsentMapEnabled
 * returns true. This is checked on every call, and other updates are dropped.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import com.lansano.otpublishers.headless.cmp.ui.mobile.viewmodel.VendorListViewModel

internal class ConsentMapEnabledHandler(
    private val viewModel: VendorListViewModel,
    private val fragment: VendorListFragment
) : (Map<String, DecisionVendor>) -> Unit {
    override fun invoke(p1: Map<String, DecisionVendor>) {
        if (viewModel.isConsentMapEnabled()) fragment.applyConsentMap(
            p1
        )
    }
}
