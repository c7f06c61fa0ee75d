/*
 * Shared empty action for places that need a callback but do nothing.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

internal val NoOpAction: () -> Unit = {
    // Does nothing
}
