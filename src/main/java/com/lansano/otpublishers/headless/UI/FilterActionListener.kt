package com.lansano.otpublishers.headless.UI

/**
 * Listener between the consent screens: the vendor filter reports its actions through
 * [onFilterAction] (1 = apply), the vendor list reports back to the preference center through
 * [onActionPerformed] (1 = saved, close the preference center too; 3 = closed unsaved), and the
 * preference center's rendering and choice steps are the remaining members. Each screen
 * implements only the members it takes part in.
 */
interface FilterActionListener {
    /**
     * Every member has an empty default, so a screen overrides only the members it uses and the
     * rest do nothing.
     */
    fun onFilterAction(actionType: Int) {}

    fun onActionPerformed(action: Int) {}

    fun renderPreferenceCenter() {}

    fun setSectionDividerColor() {}

    fun setupPcLogo() {}

    fun confirmChoices() {}

    fun rejectAll() {}
}
