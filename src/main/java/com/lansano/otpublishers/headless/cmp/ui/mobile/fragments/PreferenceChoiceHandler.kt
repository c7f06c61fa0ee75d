/*
 * Runs either the fragment's confirm step or its reject-all step, chosen by the action label given
 * at construction.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

internal class PreferenceChoiceHandler(
    private val fragment: PreferenceCenterFragment,
    private val action: String
) : () -> Unit {
    override fun invoke() {
        // Labels must match exactly, and any other string does nothing.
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
