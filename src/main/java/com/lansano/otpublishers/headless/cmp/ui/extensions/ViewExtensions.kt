package com.lansano.otpublishers.headless.cmp.ui.extensions

import android.view.View
import android.widget.CheckBox

/** State of the TV purpose detail's consent toggles and cards. */
object ViewExtensions {

    /** Lets the user change [checkBox] again. */
    @JvmStatic
    fun enableToggle(checkBox: CheckBox) {
        checkBox.isEnabled = true
        // Restores the full opacity that disableToggle dimmed.
        checkBox.alpha = 1f
    }

    /** Fixes [checkBox] at [checked] (e.g. when the age gate blocks consent) and shows it dimmed. */
    @JvmStatic
    fun disableToggle(checkBox: CheckBox, checked: Boolean) {
        // The state is set before disabling, so the box shows the forced value.
        checkBox.isChecked = checked
        checkBox.isEnabled = false
        checkBox.alpha = 0.5f
    }

    /**
     * A disabled [card] is dimmed and leaves the D-pad order; with a screen reader on it stays focusable so it
     * is still read out.
     */
    @JvmStatic
    fun updateCardState(card: View, isDisabled: Boolean, isAccessibilityEnabled: Boolean) {
        card.alpha = if (isDisabled) 0.5f else 1f
        // Example: disabled with a screen reader on, the card is dimmed to 0.5 but stays
        // focusable.
        card.isFocusable = !isDisabled || isAccessibilityEnabled
    }
}
