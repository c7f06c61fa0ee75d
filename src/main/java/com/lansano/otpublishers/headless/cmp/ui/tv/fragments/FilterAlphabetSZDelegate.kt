/*
 * Turns an accessibility click into SdkListFragment.applyFilter with key "S_Z" and the fragment's
 * filterAlphabetSZ. Every other action keeps the default handling.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class FilterAlphabetSZDelegate(private val fragment: SdkListFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.applyFilter("S_Z", fragment.filterAlphabetSZ)
            // Returning true marks the click as handled, so the view's own click handling does not
            // also run.
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
