package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/** A screen reader's click on the banner's close text, Continue without accepting (action 16). */
internal class CloseTextAccessibilityDelegate(private val fragment: OTBannerTVFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // A null focusListener skips the action, but returning true still marks the click as
            // consumed.
            fragment.focusListener?.onButtonAction(16)
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
