package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The purpose detail's partners button; a click opens the vendor list of this purpose, as the select key does.
 */
internal class PartnersButtonAccessibilityDelegate(private val fragment: TvPurposeDetailFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.openVendorList()
            // Returning true skips the default click handling, which would otherwise also perform
            // the button's own click.
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
