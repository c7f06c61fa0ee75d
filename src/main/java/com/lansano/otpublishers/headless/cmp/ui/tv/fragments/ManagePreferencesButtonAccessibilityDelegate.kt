/*
 * Turns an accessibility click on the banner's manage-preferences button into
 * fetchPreferenceCenterData(true) on the fragment's focusListener. With no listener, the click is
 * still consumed but does nothing.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class ManagePreferencesButtonAccessibilityDelegate(private val fragment: OTBannerTVFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            fragment.focusListener?.fetchPreferenceCenterData(true)
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
