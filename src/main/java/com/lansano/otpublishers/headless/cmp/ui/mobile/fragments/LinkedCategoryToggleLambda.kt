package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

/**
 * The toggle of a category linked to the global opt-out: switching it off offers the opt-out email dialog
 * ([PreferenceCenterFragment.onLinkedCategoryToggled]); switching it on does nothing more.
 */
class LinkedCategoryToggleLambda(
    private val fragment: PreferenceCenterFragment,
) : (String, Boolean) -> Unit {
    override fun invoke(id: String, checked: Boolean) {
        if (!checked) {
            PreferenceCenterFragment.onLinkedCategoryToggled(fragment, id)
        }
    }
}
