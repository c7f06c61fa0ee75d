package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Reads the purpose detail's "on" status text as the checked state of the "on" checkbox in dual
 * mode, so the change made by the last key press is announced.
 */
internal class GroupStatusOnAccessibilityDelegate(private val fragment: TvPurposeDetailFragment) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = "android.widget.CheckBox"
        info.isCheckable = true
        info.isChecked = fragment.consentOnCheckBox?.isChecked == true
    }
}
