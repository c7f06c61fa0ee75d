/*
 * Routes accessibility actions on the reject-all control to SdkListFragment. Focus actions notify
 * the fragment, and a click calls saveConsentAndDismiss with code 42 and the label "SDKList -
 * Reject All".
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class RejectAllDelegate(private val fragment: SdkListFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        // Focus is reported but not consumed, so it still reaches the default handling at the end.
        if (action == AccessibilityNodeInfo.ACTION_FOCUS || action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
            fragment.onAccessibilityFocus()
        }
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.saveConsentAndDismiss(42, "SDKList - Reject All")
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
