/*
 * Turns an accessibility click into SdkListFragment.applyFilter with key "A_F" and the fragment's
 * filterAlphabetAF. Every other action keeps the default handling.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class FilterAlphabetAFDelegate(private val fragment: SdkListFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.applyFilter("A_F", fragment.filterAlphabetAF)
            // Returning true marks the click as handled, so the view's own click handling does not
            // also run.
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
