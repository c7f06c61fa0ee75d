/*
 * Takes an email address and files a global opt-out request for a single item, using the opt-out
 * data supplied when the callback was built.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import android.content.Context
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData

internal class EmailOptOutCallback(
    private val context: Context,
    private val fragment: PreferenceCenterFragment,
    private val itemId: String,
    private val optOutData: GlobalOptOutData,
) : (String) -> Unit {
    override fun invoke(email: String) {
        // A new manager is built on each call, using the fragment's headless SDK as it is at that
        // moment.
        GlobalOptOutDSARManager(context, fragment.headlessSdk).createAndEnqueueRequest(
            email = email,
            itemIds = listOf(itemId),
            optOutData = optOutData,
        )
    }
}
