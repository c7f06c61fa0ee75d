package com.lansano.otpublishers.headless.cmp.ui.helper

import android.view.View

/** D-pad focus routing of the TV screens' views: where focus goes from a view, by view id. */
object AccessibilityViewHelper {

    @JvmStatic
    fun setNextFocusLeft(view: View, id: Int) {
        view.nextFocusLeftId = id
    }

    @JvmStatic
    fun setNextFocusRight(view: View, id: Int) {
        view.nextFocusRightId = id
    }

    /** Right from [view] goes to the focus bridge [id]. */
    @JvmStatic
    fun setFocusBridge(view: View, id: Int) = setNextFocusRight(view, id)

    /** Left from [view] goes to the focus bridge [id]. */
    @JvmStatic
    fun setNextFocusBridge(view: View, id: Int) = setNextFocusLeft(view, id)

    /** Down from [view] goes to the target [id] (e.g. a footer button). */
    @JvmStatic
    fun setFocusRedirectTarget(view: View, id: Int) {
        view.nextFocusDownId = id
    }

    /** Left from [view] goes to the redirector view [id], which hands focus back to the list. */
    @JvmStatic
    fun setFocusRedirectorId(view: View, id: Int) = setNextFocusLeft(view, id)
}
