/*
 * Makes an accessibility click on the SDK list header call SdkListFragment.dismissSdkList and
 * consumes the click. Every other action gets the view's default accessibility handling.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class SdkListHeaderDelegate(private val fragment: SdkListFragment) :
    View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.dismissSdkList()
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
