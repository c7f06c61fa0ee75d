/*
 * Copies each boolean it receives into the checked state of the fragment's consent switch.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

internal class SwitchCheckedHandler(private val fragment: VendorListFragment) :
    (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        fragment.binding().content.consentSwitch.isChecked = p1
    }
}
