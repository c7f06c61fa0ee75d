package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK

/**
 * Does nothing when no SDK instance is given.
 */
private class SdkLocalVariableReinit(private val sdk: OTPublishersHeadlessSDK?) : () -> Unit {
    override fun invoke() {
        sdk?.reInitiateLocalVariable()
    }
}
