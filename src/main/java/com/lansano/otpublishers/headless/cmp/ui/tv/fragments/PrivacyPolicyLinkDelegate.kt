/*
 * On an accessibility click, calls LegalDetailFragment.openLegalLink with the "privacy" entry
 * under "urls" in legalJson and with consentLinks.policyLinkText.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class PrivacyPolicyLinkDelegate(private val fragment: LegalDetailFragment) :
    View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // An argument is null if legalJson, its "urls" object or consentLinks is missing.
            fragment.openLegalLink(
                fragment.legalJson?.optJSONObject("urls")?.optString("privacy"),
                fragment.consentLinks?.policyLinkText
            )
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
