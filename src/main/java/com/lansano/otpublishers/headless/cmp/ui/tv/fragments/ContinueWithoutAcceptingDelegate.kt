/*
 * Makes an accessibility click on the continue-without-accepting control report
 * "SDK_LIST_CONTINUE_WITHOUT_ACCEPTING" through KeyEventHelper, together with the fragment's sdk,
 * otConfiguration and the DataUtils singleton. Other actions keep the default handling.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.fragment.app.FragmentActivity
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.datautils.DataUtils

internal class ContinueWithoutAcceptingDelegate(private val fragment: SdkListFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // This is null when the fragment has no host activity, and it is passed on as is.
            val activity: FragmentActivity? = fragment.activity
            KeyEventHelper.trackEvent(activity, fragment.sdk, fragment.otConfiguration, "SDK_LIST_CONTINUE_WITHOUT_ACCEPTING", DataUtils.getInstance())
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}
