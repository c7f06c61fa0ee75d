/*
 * Makes an accessibility click on the SDK list's close control report "SDK_LIST_CLOSE" through
 * KeyEventHelper, and marks the node as clickable. Every other action keeps the default handling.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.fragment.app.FragmentActivity
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.datautils.DataUtils

internal class CloseDelegate(private val fragment: SdkListFragment) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // This is null when the fragment has no host activity, and trackEvent receives it
            // unchecked.
            val activity: FragmentActivity? = fragment.activity
            KeyEventHelper.trackEvent(activity, fragment.sdk, fragment.otConfiguration, "SDK_LIST_CLOSE", DataUtils.getInstance())
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // The node must list ACTION_CLICK so that accessibility services offer a click for the
        // host.
        info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
    }
}
