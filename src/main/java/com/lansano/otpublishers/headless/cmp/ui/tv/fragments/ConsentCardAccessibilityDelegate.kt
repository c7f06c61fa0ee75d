package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The vendor detail's consent card as a checkbox for accessibility services: a click toggles the
 * vendor's consent and reports it, as the select key does.
 */
internal class ConsentCardAccessibilityDelegate(private val fragment: VendorDetailsTvFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // The flag is set before the checkbox flips, so anything the flip triggers already
            // sees it.
            fragment.sendUiEvents = true
            fragment.consentCheckbox.isChecked = !fragment.consentCheckbox.isChecked
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = "android.widget.CheckBox"
        info.isCheckable = true
        // The state is read each time the node is built, so the announcement follows the checkbox.
        info.isChecked = fragment.consentCheckbox.isChecked
    }
}
