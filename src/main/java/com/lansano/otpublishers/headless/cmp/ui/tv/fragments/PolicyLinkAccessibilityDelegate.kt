package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The purpose detail's policy link; a click opens the policy details, as the select key does.
 */
internal class PolicyLinkAccessibilityDelegate(private val fragment: TvPurposeDetailFragment) : View.AccessibilityDelegate() {
    /**
     * Only a click is taken over. Returning true means the default click handling does not also
     * run. Other actions keep the default behaviour.
     */
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.openPolicyDetails()
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
