package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * The purpose detail's consent ("on") card as a checkbox for accessibility services: a click
 * toggles consent as the select key does.
 */
internal class CardOnAccessibilityDelegate(private val fragment: TvPurposeDetailFragment) : AccessibilityDelegateCompat() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            fragment.toggleOnConsent()
            // Returning true skips the default click handling, so a single click toggles consent
            // only once.
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // The CheckBox class name makes screen readers announce the card as checked or not
        // checked.
        info.className = "android.widget.CheckBox"
        info.isCheckable = true
        // Single mode shows the consent checkbox, dual mode the "on" checkbox of the pair.
        val checkBox = if (fragment.usesSingleToggle) fragment.consentCheckBox else fragment.consentOnCheckBox
        // A null checkbox reads as unchecked.
        info.isChecked = checkBox?.isChecked == true
    }
}
