package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The vendor detail's privacy-notice button for accessibility services: a click shows the notice
 * link as a QR code, as the select key does.
 */
internal class PolicyButtonAccessibilityDelegate(private val fragment: VendorDetailsTvFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            QrCodeBottomSheet().apply {
                // The argument's value is the same tag the sheet is shown under below.
                arguments = Bundle().apply { putString("OTTVQrCode", "QRCode") }
                // A null vendorDetails gives a null url.
                policyUrl = fragment.vendorDetails?.optString("policyUrl")
                policyText = fragment.vendorDataModel?.policyLinkText
                // Set on the companion, so every sheet shown afterwards shares these properties.
                QrCodeBottomSheet.sharedUiProperties = VendorDetailsTvFragment.sharedUiProperties
                show(fragment.childFragmentManager, "QRCode")
            }
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
