package com.lansano.otpublishers.headless.cmp.ui.tv

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

/** The button rows of the TV screens: their order, and focus on them; and the focus bridges beside them. */
object TvButtonsHelper {

    /**
     * A button paired with the display order it was sorted by.
     */
    class ButtonEntry(val button: Button, val displayOrder: Int)

    /** The buttons last arranged, in their shown order. */
    @JvmStatic
    var buttonEntries: List<ButtonEntry> = emptyList()

    /**
     * Puts [buttons] (each with its display order) into [container] in that order, ahead of the container's
     * other views: in a row with gaps for the bottom layout, one under the other at full width otherwise.
     * Down from the close text button [closeTextButton] leads to the first button.
     */
    @JvmStatic
    fun arrangeButtons(container: LinearLayout, buttons: List<Pair<Button, Int>>, isBottomLayout: Boolean, closeTextButton: Button) {
        /**
         * The sort is stable, so buttons with equal display orders keep their given order. An
         * empty list still replaces the entries from the last call.
         */
        buttonEntries = buttons.sortedBy { it.second }.map { ButtonEntry(it.first, it.second) }
        /**
         * 8 dp in pixels: density 2.0 gives a 16 px gap.
         */
        val margin = (8 * container.resources.displayMetrics.density).toInt()
        buttonEntries.forEachIndexed { index, entry ->
            (entry.button.parent as? ViewGroup)?.removeView(entry.button)
            val params = if (isBottomLayout) {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = margin }
            } else {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = margin }
            }
            // Inserting at index puts the buttons, in display order, ahead of the container's
            // other views.
            container.addView(entry.button, index, params)
        }
        /**
         * With no buttons, the close text button keeps its current down target.
         */
        buttonEntries.firstOrNull()?.let { closeTextButton.nextFocusDownId = it.button.id }
    }

    /** Focuses the first shown button of [container]. */
    @JvmStatic
    fun focusFirstButton(container: ViewGroup) {
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            // Hidden and unfocusable children are skipped. With no match, focus stays where it is.
            if (child is Button && child.visibility == View.VISIBLE && child.isFocusable) {
                child.requestFocus()
                return
            }
        }
    }

    /** The id of the first shown button last arranged, [View.NO_ID] when there is none. */
    @JvmStatic
    fun getFooterButtonId(): Int = buttonEntries.firstOrNull { it.button.visibility == View.VISIBLE }?.button?.id ?: View.NO_ID

    /**
     * The empty focus-bridge views [bridgeIds] of [root] take focus only where the code routes focus to them (a
     * next-focus id of the focused view), never by plain D-pad focus search: each is focusable only while such a
     * view, or the bridge itself, has focus.
     */
    @JvmStatic
    fun focusBridgesOnlyByRoute(root: View, vararg bridgeIds: Int) {
        // Runs on every focus change in the tree, so bridge focusability is reset before the next
        // D-pad search.
        root.viewTreeObserver.addOnGlobalFocusChangeListener { _, focused ->
            for (id in bridgeIds) {
                // A null focused view, meaning focus was cleared, makes every bridge unfocusable.
                root.findViewById<View>(id)?.isFocusable = focused != null && id in intArrayOf(focused.id, focused.nextFocusLeftId,
                    focused.nextFocusRightId, focused.nextFocusUpId, focused.nextFocusDownId, focused.nextFocusForwardId)
            }
        }
    }
}
