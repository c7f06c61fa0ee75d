/*
 * Handles screen-reader clicks on the off box of ConsentCheckFragment's toggle and reports the box
 * as a checkable CheckBox with offCheckBox's state. Without a fragment context, or when
 * AccessibilityUtils.logAccessibilityStatus returns false, actions get the default handling.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils

internal class OffCheckBoxAccessibilityDelegate(private val consentFragment: ConsentCheckFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        val context = consentFragment.fragmentContext ?: return super.performAccessibilityAction(host, action, args)
        val accessibilityEnabled: Boolean = AccessibilityUtils.logAccessibilityStatus(context)
        if (accessibilityEnabled && action == AccessibilityNodeInfo.ACTION_CLICK) {
            // A disabled off box ignores the click, but the click is still consumed.
            if (consentFragment.offCheckBox.isEnabled) {
                if (consentFragment.isConsentMode) {
                    // In consent mode the off box is only flipped, and updateConsent is not called
                    // on this path.
                    consentFragment.offCheckBox.isChecked = !consentFragment.offCheckBox.isChecked
                } else {
                    // In on/off mode, clicking an off box that is already checked changes nothing.
                    // Otherwise consent becomes false and the pair flips so that only off is
                    // checked.
                    if (!consentFragment.offCheckBox.isChecked) {
                        consentFragment.updateConsent(false)
                        consentFragment.onCheckBox.isChecked = false
                        consentFragment.offCheckBox.isChecked = true
                    }
                }
            }
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
        info.className = "android.widget.CheckBox"
        info.isCheckable = true
        info.isChecked = consentFragment.offCheckBox.isChecked
    }
}
