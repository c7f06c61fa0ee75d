package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The purpose detail's second card (legitimate interest in single mode, "off" in dual mode) as a
 * checkbox for accessibility services: a click toggles it as the select key does.
 */
internal class CardOffAccessibilityDelegate(private val fragment: TvPurposeDetailFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.toggleOffConsent()
            // Returning true skips the default click handling, so the card is toggled only once.
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = "android.widget.CheckBox"
        info.isCheckable = true
        // Single mode reads the legitimate-interest checkbox and dual mode the "off" checkbox. A
        // null checkbox reads as unchecked.
        val checkBox = if (fragment.usesSingleToggle) fragment.legIntCheckBox else fragment.consentOffCheckBox
        info.isChecked = checkBox?.isChecked == true
    }
}
