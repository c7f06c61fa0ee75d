/*
 * Maps an accessibility click on the banner's reject-all button to
 * focusListener.onButtonAction(12). A null listener leaves the click consumed with no effect, and
 * other actions keep the default handling.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class RejectAllButtonAccessibilityDelegate(private val fragment: OTBannerTVFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.focusListener?.onButtonAction(12)
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
