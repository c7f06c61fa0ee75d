package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData

/**
 * Handles the email entered for a global opt-out. If the host has a context, creates a request
 * for [groupId] and turns off the global opt-out UI flag.
 */
class OptOutEmailLambda(
    private val owner: EmailOptOutHost,
    private val groupId: String,
    private val optOutGroup: GlobalOptOutData,
) : (String) -> Unit {
    /**
     * If hostContext is null, the email is dropped and no request is made.
     */
    override fun invoke(email: String) {
        owner.hostContext?.let { ctx ->
            GlobalOptOutDSARManager(ctx, owner.sdk).createAndEnqueueRequest(
                email,
                listOf(groupId),
                optOutGroup,
            )
            // The flag is cleared only after the request is enqueued, so the UI stays shown when
            // there is no context.
            GlobalOptOutDSARManager.DsarHelper.setShouldShowGlobalOptOutUi(ctx, false)
        }
    }
}
