/*
 * Handles screen-reader clicks on ConsentCheckFragment's consent toggle, which works in one of two
 * modes: a single consentCheckBox in consent mode, or an on/off pair otherwise. The delegate
 * handles a click itself only when the fragment has a context and
 * AccessibilityUtils.logAccessibilityStatus returns true. Otherwise the default handling runs. The
 * node is described as a checkable CheckBox so that its state is announced.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils

internal class ConsentCheckBoxAccessibilityDelegate(private val consentFragment: ConsentCheckFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        val context = consentFragment.fragmentContext
        // A null context short-circuits to false, so the click goes to super instead of failing.
        val accessibilityEnabled: Boolean = context != null && AccessibilityUtils.logAccessibilityStatus(context)
        if (accessibilityEnabled && action == AccessibilityNodeInfo.ACTION_CLICK) {
            if (consentFragment.isConsentMode) {
                if (!consentFragment.consentCheckBox.isEnabled) {
                    // A disabled checkbox keeps its current state.
                    consentFragment.consentCheckBox.isChecked
                } else {
                    // In consent mode a click toggles the box, so checked becomes unchecked, and
                    // updateConsent receives the new value.
                    val checked = !consentFragment.consentCheckBox.isChecked
                    consentFragment.consentCheckBox.isChecked = checked
                    consentFragment.updateConsent(checked)
                }
            } else {
                // In on/off mode a click can only turn consent on. If the on box is already
                // checked, nothing changes, but the click is still consumed.
                if (!consentFragment.onCheckBox.isEnabled) {
                    // A disabled checkbox keeps its current state.
                    consentFragment.onCheckBox.isChecked
                } else if (!consentFragment.onCheckBox.isChecked) {
                    consentFragment.updateConsent(true)
                    // Setting the pair keeps exactly one box checked: on is true and off is false.
                    consentFragment.onCheckBox.isChecked = true
                    consentFragment.offCheckBox.isChecked = false
                }
            }
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
        info.isCheckable = true
        info.className = "android.widget.CheckBox"
        // The reported checked state comes from the box the click changes: consentCheckBox in
        // consent mode, else the on box of the on/off pair.
        info.isChecked = if (consentFragment.isConsentMode) consentFragment.consentCheckBox.isChecked else consentFragment.onCheckBox.isChecked
    }
}
