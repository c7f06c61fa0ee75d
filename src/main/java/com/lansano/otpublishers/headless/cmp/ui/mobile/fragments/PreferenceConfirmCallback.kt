/*
 * Handles the email entered in the preference center. It files a multi-item global opt-out
 * request, stores a flag that hides the global opt-out UI, and then finishes the confirm or
 * reject-all flow named by the action label. The same label is passed to the request as its close
 * action and also decides which events are sent before the fragment is dismissed.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData
import com.lansano.otpublishers.headless.cmp.ui.helper.EventHelper

internal class PreferenceConfirmCallback(
    private val fragment: PreferenceCenterFragment,
    private val optOutData: GlobalOptOutData,
    private val action: String,
    private val items: ArrayList<String>,
) : (String) -> Unit {

    override fun invoke(email: String) {
        val context = fragment.requireContext()

        // Create and enqueue request
        GlobalOptOutDSARManager(context, fragment.headlessSdk).createAndEnqueueRequest(
            email = email,
            itemIds = items,
            optOutData = optOutData,
            isMultiSelection = true,
            closeAction = action,
        )

        // Hide the global opt-out UI from now on
        val currentContext = fragment.requireContext()
        GlobalOptOutDSARManager.DsarHelper.setShouldShowGlobalOptOutUi(currentContext, false)

        // Handle UI actions
        if (action == "Preference Center - Confirm") {
            // The consent event is sent only when a headless SDK is set, while the custom event
            // and the dismissal happen either way.
            if (fragment.headlessSdk != null) {
                EventHelper.sendEvent(ConsentEvent(10), fragment.eventManager)
            }
            fragment.sendCustomEvent("Preference Center - Confirm")
            // With any other label, the request is still filed and the UI flag is still cleared,
            // but the fragment stays open.
            fragment.dismissWithAction(1, false)
        } else if (action == "Preference Center - Reject All") {
            if (fragment.headlessSdk != null) {
                EventHelper.sendEvent(ConsentEvent(9), fragment.eventManager)
            }
            fragment.sendCustomEvent("Preference Center - Reject All")
            fragment.dismissWithAction(1, false)
        }

    }
}
