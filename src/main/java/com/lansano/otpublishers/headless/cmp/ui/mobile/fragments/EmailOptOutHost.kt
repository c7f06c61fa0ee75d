package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import android.content.Context
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK

/** A screen that sends global opt-out requests: its context (null once it is detached) and its SDK. */
interface EmailOptOutHost {
    /**
     * Check for null before each use, because it clears on detach.
     */
    val hostContext: Context?
    val sdk: OTPublishersHeadlessSDK?
}
