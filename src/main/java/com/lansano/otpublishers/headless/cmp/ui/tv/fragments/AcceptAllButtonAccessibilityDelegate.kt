package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Turns a screen reader's click on the banner's accept all button into action 11. Other actions
 * keep their default handling.
 */
internal class AcceptAllButtonAccessibilityDelegate(private val fragment: OTBannerTVFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // 11 is the action code for this button. The reject all delegate sends 12. A null listener
            // makes the click a no-op.
            fragment.focusListener?.onButtonAction(11)
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
