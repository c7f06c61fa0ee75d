package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

/**
 * Reacts only when [checked] is false, passing the id on to
 * [PreferenceCenterFragment.onLinkedCategoryToggled].
 */
class GlobalOptOutToggleHandler(
    private val fragment: PreferenceCenterFragment,
) : (String, Boolean) -> Unit {
    override fun invoke(id: String, checked: Boolean) {
        // Checking the toggle does nothing, because only turning it off applies the opt-out.
        if (!checked) {
            // The id is passed on unchanged; the handler keeps no state except the fragment.
            PreferenceCenterFragment.onLinkedCategoryToggled(fragment, id)
        }
    }
}
