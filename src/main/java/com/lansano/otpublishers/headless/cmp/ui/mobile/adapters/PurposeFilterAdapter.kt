/*
 * Lists the vendor filter's groups as checkable rows and tracks which of them are checked. The map
 * of checked group ids starts from the current filters and is changed only by the check boxes'
 * listeners. The filter screen reads the map back through selectedFilters. Each bind detaches the
 * old listener before restoring the check state, then styles the row from the optional vendor list
 * property.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.FilterActionListener
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorListProperty
import org.json.JSONArray

/**
 * The vendor filter's rows: one per group of [groups], checked when the group is in the filter.
 * [selectedFilters] holds the checked groups (group id to group type), starting from [currentFilters].
 */
class PurposeFilterAdapter(
    private val groups: JSONArray,
    currentFilters: Map<String, String>?,
    private val uiProperties: VendorListProperty?,
    private val otConfiguration: OTConfiguration?,
    // The filter screen applies the selection itself (its Apply button); the rows only select.
    listener: FilterActionListener,
    groupType: String?
) : RecyclerView.Adapter<PurposeFilterAdapter.FilterViewHolder>() {

    /**
     * A LinkedHashMap keeps the order in which groups were checked, and a null currentFilters
     * starts with nothing checked. Copying the map means the caller's map is left unchanged.
     */
    private val selected = LinkedHashMap<String, String>(currentFilters.orEmpty())

    /**
     * Each read returns a fresh copy, so a caller holding the result sees no later changes and
     * cannot alter the selection.
     */
    val selectedFilters: Map<String, String>
        get() = HashMap(selected)

    override fun getItemCount(): Int = groups.length()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder =
        FilterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ot_purpose_filter_item, parent, false))

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        // A slot that is not a JSON object leaves the recycled row as it was last bound.
        val group = groups.optJSONObject(position) ?: return
        val groupId = group.optString("groupId")
        holder.name.text = group.optString("groupName")
        // Cleared first because holders are reused: setting isChecked with the old listener still
        // attached would add or remove the previous row's group id.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = selected.containsKey(groupId)
        holder.check.contentDescription = group.optString("groupName")
        // Checking stores the group's type under its id. For example, a group {groupId: "C1",
        // type: "COOKIE"} adds "C1" -> "COOKIE". Unchecking removes the id.
        holder.check.setOnCheckedChangeListener { _, checked ->
            if (checked) selected[groupId] = group.optString("type") else selected.remove(groupId)
        }
        // Tapping anywhere on the row toggles the box, which fires the listener above.
        holder.itemView.setOnClickListener { holder.check.toggle() }
        applyStyle(holder)
    }

    /** Item text colour, typeface and the check box tint (filter on / off colours) from the vendor list property. */
    private fun applyStyle(holder: FilterViewHolder) {
        // Without a vendor list property the row keeps its layout style.
        val property = uiProperties ?: return
        val textColor = property.itemTextProperty.textColor
        if (!textColor.isNullOrEmpty()) holder.name.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, textColor))
        otConfiguration?.getOtTypeFaceMap(property.itemTextProperty.fontProperty.customFontName)?.let { holder.name.typeface = it }
        val onColor = ColorParser.parseColorOrDefault(Color.GRAY, property.filterOnColor)
        val offColor = ColorParser.parseColorOrDefault(Color.GRAY, property.filterColor)
        // The first matching state wins: checked boxes take the filter-on colour and all others
        // the filter colour. Either colour falls back to grey when it does not parse.
        holder.check.buttonTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(onColor, offColor)
        )
    }

    class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.filter_purpose_name)
        val check: CheckBox = view.findViewById(R.id.filter_purpose_check)
    }
}
