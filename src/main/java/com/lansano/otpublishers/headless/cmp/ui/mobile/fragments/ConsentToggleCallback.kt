/*
 * Reacts to consent toggles by passing the category id to the fragment's linked-category handler.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

private class ConsentToggleCallback(
    private val fragment: PreferenceCenterFragment,
) : (String, Boolean) -> Unit {
    override fun invoke(id: String, isConsented: Boolean) {
        // Switching consent on does nothing here.
        if (!isConsented) PreferenceCenterFragment.onLinkedCategoryToggled(fragment, id)
    }
}
