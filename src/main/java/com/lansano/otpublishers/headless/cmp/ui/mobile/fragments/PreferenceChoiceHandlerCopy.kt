package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

/**
 * Behaves exactly like PreferenceChoiceHandler; an unmatched label does nothing.
 */
private class PreferenceChoiceHandlerCopy(
    private val fragment: PreferenceCenterFragment,
    private val action: String
) : () -> Unit {
    override fun invoke() {
        when (action) {
            "Preference Center - Confirm" -> {
                fragment.confirmChoices()
            }
            "Preference Center - Reject All" -> {
                fragment.rejectAll()
            }
        }
    }
}
