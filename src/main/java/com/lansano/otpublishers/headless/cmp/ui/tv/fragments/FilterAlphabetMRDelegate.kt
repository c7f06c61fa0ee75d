/*
 * Turns an accessibility click into SdkListFragment.applyFilter with key "M_R" and the fragment's
 * filterAlphabetMR. Every other action keeps the default handling.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class FilterAlphabetMRDelegate(private val fragment: SdkListFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.applyFilter("M_R", fragment.filterAlphabetMR)
            // Returning true marks the click as handled, so the view's own click handling does not
            // also run.
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
