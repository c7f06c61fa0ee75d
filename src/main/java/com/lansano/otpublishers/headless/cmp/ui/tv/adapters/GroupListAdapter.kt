/*
 * Shows a JSON array of groups as focusable rows in a TV preference-center list and reports focus,
 * selection and key navigation back to the PreferenceCenterFragment. Binding reads each row's
 * group object by adapter position, paints it with the menu colors from PcUiProperty, and installs
 * focus and key listeners. When a row gains focus, selectGroup either calls onGroupSelected at
 * once or, when an accessibility manager exists, posts a scroll followed by a delayed selection.
 * focusedPosition is written by setFocusedPosition and the D-pad-right handler, and read when a
 * view is attached so the stored row gets focus back. setFocusRouting sets explicit up, down and
 * right focus targets for edge rows.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.adapters

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.helper.AccessibilityViewHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.TvButtonsHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.PreferenceCenterFragment
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each element of groups must be a JSON object whose name is read from "groupName". mListener
 * receives focus and selection callbacks and owns the buttons container. hasBackButton and
 * shouldFocusButtons decide where focus goes past the first and last rows.
 */
class GroupListAdapter(
    val context: FragmentActivity,
    val groups: JSONArray,
    val mListener: PreferenceCenterFragment,
    val otPCUIProperty: PcUiProperty,
    val hasBackButton: Boolean,
    val shouldFocusButtons: Boolean
) : RecyclerView.Adapter<GroupListAdapter.GroupViewHolder>() {


    // WCAG: Track which group is focused for accessibility
    private var focusedPosition: Int = 0

    /**
     * Only stores the index and does not move focus or notify. The stored row requests focus the
     * next time its view is attached. The default of 0 means the first row does this.
     */
    fun setFocusedPosition(position: Int) {
        this.focusedPosition = position
    }

    /**
     * Position comes from holder.adapterPosition, and obj is captured by both listeners, so each
     * rebind replaces them with ones tied to the new group.
     */
    fun bindGroup(holder: GroupViewHolder) {
        try {
            val groupUiProperty = otPCUIProperty.menuProperty
            val position = holder.adapterPosition
            holder.itemView.isFocusable = true

            val obj = groups.getJSONObject(position)
            val defaultTitleColor = Color.GRAY

            // Only the row that holds focus is painted with the focused palette. The focus listener
            // below repaints a row when focus reaches or leaves it.
            val focused = holder.itemView.hasFocus()
            // Painting on every bind matters because a recycled view would otherwise keep its
            // previous row's colors.
            holder.groupName.setTextColor(ColorParser.parseColorOrDefault(defaultTitleColor, if (focused) groupUiProperty.focusedTextColor else groupUiProperty.textColor))
            holder.groupLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.TRANSPARENT, if (focused) groupUiProperty.focusedBackgroundColor else groupUiProperty.backgroundColor))

            "".run { holder.groupName.text = this }
            // A missing key yields an empty string, which sends the row to the zero-width content
            // description branch below.
            val groupName = obj.optString("groupName", "")

            TextStyleHelper.setHtmlText(
                holder.groupLayout.context,
                holder.groupName,
                groupName
            )

            // An empty group name gets a zero-width space as content description.
            if (groupName.isEmpty()) {
                holder.itemView.contentDescription = "\u200B" // U+200B
            } else {
                // Resetting to null undoes a zero-width description left on a recycled view, so
                // the row's text is read instead.
                holder.itemView.contentDescription = null
            }

            // Handle RTL layout
            if (RtlHelper.isRtlEnabled(holder.groupLayout.context)) {
                holder.groupName.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }

            // Gaining focus selects the group and applies focused colors. Losing focus restores
            // the normal colors, which also replaces the selected colors set by D-pad right.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    selectGroup(holder, holder.adapterPosition, obj)
                    holder.groupLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.TRANSPARENT, groupUiProperty.focusedBackgroundColor))
                    holder.groupName.setTextColor(ColorParser.parseColorOrDefault(defaultTitleColor, groupUiProperty.focusedTextColor))
                } else {
                    holder.groupLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.TRANSPARENT, groupUiProperty.backgroundColor))
                    holder.groupName.setTextColor(ColorParser.parseColorOrDefault(defaultTitleColor, groupUiProperty.textColor))
                }
            }

            // Branches are tested in order, so the first match wins. Returning true consumes the
            // key, and false leaves it to default focus handling.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                when {
                    KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // This is the only key path that updates focusedPosition. The selected
                        // text color falls back to dark gray.
                        this.focusedPosition = holder.adapterPosition
                        mListener.onGroupFocused(this.focusedPosition)
                        holder.groupLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.TRANSPARENT, groupUiProperty.selectedBackgroundColor))
                        holder.groupName.setTextColor(ColorParser.parseColorOrDefault(Color.DKGRAY, groupUiProperty.selectedTextColor))
                        true
                    }

                    // Refreshes the fragment's adapter and returns false, so the key is still
                    // passed on.
                    KeyEventHelper.resolveKeyCode(keyCode, event) == 24 -> {
                        mListener.adapter?.notifyDataSetChanged()
                        false
                    }

                    // Reports the row without changing focusedPosition or colors.
                    KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER -> {
                        mListener.onGroupFocused(holder.adapterPosition)
                        true
                    }

                    // On the first row without a back button, the row refocuses itself and
                    // consumes the key, keeping focus in the list. With a back button the key
                    // passes on, and nextFocusUpId from setFocusRouting applies.
                    holder.adapterPosition == 0 && KeyEventHelper.resolveKeyCode(keyCode, event) == 25 -> {
                        if (!hasBackButton) {
                            holder.itemView.requestFocus()
                            true
                        } else false
                    }

                    // On the last row, focus either moves to the first button, with the fragment's
                    // flags reset and its target set to BUTTONS, or stays on the row. The key is
                    // consumed either way.
                    holder.adapterPosition == groups.length() - 1 && KeyEventHelper.resolveKeyCode(keyCode, event) == 26 -> {
                        if (shouldFocusButtons) {
                            mListener.buttonsFocused = false
                            mListener.resetFocus()
                            TvButtonsHelper.focusFirstButton(mListener.buttonsContainer)
                            mListener.focusTarget = PreferenceCenterFragment.FocusTarget.BUTTONS
                        } else {
                            holder.itemView.requestFocus()
                        }
                        true
                    }

                    else -> false
                }
            }

            // WCAG: Setup accessibility focus routing
            setFocusRouting(holder)
        } catch (e: JSONException) {
            // After an error the row keeps whatever state was applied before the failing step.
            OTLogger.error(
                "OneTrust",
                "TV PC: error in rendering groups " + e.message
            )
        } catch (e: StringIndexOutOfBoundsException) {
            OTLogger.error(
                "OneTrust",
                "TV PC: error in rendering groups due to corrupted data,  $e"
            )
        }
    }
    /**
     * Reads the array live, so changes to groups need a notify call to show up.
     */
    override fun getItemCount(): Int = groups.length()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.ot_pc_list_item_tv_wcag, parent, false) // WCAG: Use updated accessible layout
        return GroupViewHolder(view)
    }

    /**
     * The position argument is ignored. bindGroup reads holder.adapterPosition itself.
     */
    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        bindGroup(holder)
    }


    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val groupName: TextView = itemView.findViewById(R.id.tv_grp_name)
        val groupLayout: LinearLayout = itemView.findViewById(R.id.tv_grp_layout)
    }

    /**
     * Requests focus for the item at the stored focused position when its view is attached,
     * so focus comes back to it even if the view was recycled in the meantime.
     */
    override fun onViewAttachedToWindow(holder: GroupViewHolder) {
        super.onViewAttachedToWindow(holder)
        
        // If this item is the one we stored in focusedPosition, force focus to it.
        if (holder.adapterPosition == focusedPosition) {
            // Example: after setFocusedPosition(3), row 3 requests focus when it is scrolled back
            // into view.
            holder.itemView.requestFocus()
        }
    }

    /**
     * WCAG: Setup accessibility focus routing.
     */
    fun setFocusRouting(holder: GroupViewHolder) {
        // The right target is set only when logAccessibilityStatus returns true. Otherwise
        // nextFocusRightId is left unchanged.
        if (AccessibilityUtils.logAccessibilityStatus(context)) {
            AccessibilityViewHelper.setNextFocusRight(holder.itemView, R.id.accessibility_focus_bridge_right)
        }

        // Last item goes to Down bridge
        if (holder.adapterPosition == groups.length() - 1) {
            // Only the last row routes down to the bridge. Other rows keep default downward focus
            // search, also when their view last showed the last row.
            holder.itemView.nextFocusDownId = R.id.accessibility_focus_bridge_down
        } else {
            holder.itemView.nextFocusDownId = View.NO_ID
        }

        // First item goes to Back button or header
        if (holder.adapterPosition == 0) {
            // The first row routes up to the back button when there is one, and to the navigation
            // title otherwise.
            if (hasBackButton) {
                holder.itemView.nextFocusUpId = R.id.ot_pc_tv_back
            } else {
                holder.itemView.nextFocusUpId = R.id.ot_tv_pc_navigation_layer_title
            }
        } else {
            holder.itemView.nextFocusUpId = View.NO_ID
        }
    }

    /**
     * WCAG: When an accessibility manager is available, posts the group selection to the
     * item view; otherwise selects the group right away.
     */
    fun selectGroup(holder: GroupViewHolder, adapterPosition: Int, obj: JSONObject) {
        if (AccessibilityUtils.getAccessibilityManager(this.context) != null) {
            // Without a valid position, nothing is selected on this path.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // Posting defers selection until the current focus change finishes. The attached
                // check skips it if the view was detached in the meantime.
                holder.itemView.post {
                    if (holder.itemView.isAttachedToWindow) {
                        scrollToGroup(holder, holder.itemView.parent, adapterPosition, obj)
                    }
                }
            }
        } else {
            mListener.onGroupSelected(adapterPosition, obj)
        }
    }

    /**
     * WCAG: Scrolls the list to the group, then selects it after a short delay.
     */
    fun scrollToGroup(
        holder: GroupViewHolder,
        parent: ViewParent?,
        adapterPosition: Int,
        currentGroupObject: JSONObject
    ) {
        // Inside a RecyclerView the list scrolls first and the group is selected 50 ms later. Any
        // other parent, or a null one, gets an immediate selection.
        if (parent is RecyclerView) {
            parent.smoothScrollToPosition(adapterPosition)
            holder.itemView.postDelayed({
                mListener.onGroupSelected(adapterPosition, currentGroupObject)
            }, 50)
        } else {
            mListener.onGroupSelected(adapterPosition, currentGroupObject)
        }
    }

}
