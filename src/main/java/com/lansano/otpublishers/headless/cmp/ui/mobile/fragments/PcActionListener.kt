package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

/**
 * Told how the preference center was left: 1 after consent was saved (Allow All, Reject All, Confirm),
 * 2 when it was closed without saving.
 */
interface PcActionListener {
    /**
     * The value is a plain Int, so nothing restricts callers to 1 and 2.
     */
    fun onAction(action: Int)
}
