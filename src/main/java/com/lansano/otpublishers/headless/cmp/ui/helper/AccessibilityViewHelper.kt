package com.lansano.otpublishers.headless.cmp.ui.helper

import android.view.View

/** D-pad focus routing of the TV screens' views: where focus goes from a view, by view id. */
object AccessibilityViewHelper {

    /**
     * Left from view moves focus to the view with id.
     */
    @JvmStatic
    fun setNextFocusLeft(view: View, id: Int) {
        view.nextFocusLeftId = id
    }

    /**
     * Right from view moves focus to the view with id.
     */
    @JvmStatic
    fun setNextFocusRight(view: View, id: Int) {
        view.nextFocusRightId = id
    }

    /** Down from [view] goes to the target [id] (e.g. a footer button). */
    @JvmStatic
    fun setFocusRedirectTarget(view: View, id: Int) {
        // Only down is redirected; the other directions keep their defaults.
        view.nextFocusDownId = id
    }
}
