/*
 * On an accessibility click, calls LegalDetailFragment.openLegalLink with the "legIntClaim" entry
 * under "urls" in legalJson and with consentLinks.legIntClaimLink.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class LegIntClaimLinkDelegate(private val fragment: LegalDetailFragment) :
    View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // An argument is null when legalJson, its "urls" object or consentLinks is absent, so
            // openLegalLink must accept nulls.
            fragment.openLegalLink(
                fragment.legalJson?.optJSONObject("urls")?.optString("legIntClaim"),
                fragment.consentLinks?.legIntClaimLink
            )
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
