/*
 * Shows the IAB vendor list as focusable rows on a TV screen. loadVendors filters by selected
 * purposes and by name-letter buckets, sorts the vendors, and stores them in filteredVendors and
 * vendorListJson; getItemCount and bindItem read that state, so loadVendors must run before rows
 * can appear. Changes made through setSelectedFilters, updateFilterEnabled and filterKeys only
 * take effect on the next loadVendors call. Each bound row gets focus and key listeners that
 * repaint its colours, report to the fragment and update focusedPosition, which
 * onViewAttachedToWindow uses to restore focus.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.adapters

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.uiutils.OTVendorUtils
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.helper.AccessibilityViewHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.VendorListFragment
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import org.json.JSONException
import org.json.JSONObject
import kotlin.comparisons.compareValues

internal class VendorListAdapter(
    private var vendorUtils: OTVendorUtils?,
    private val listener: VendorListFragment,
    private val otPublishersSdk: OTPublishersHeadlessSDK,
    private var isFilterEnabled:Boolean,
    selectedFilters: java.util.HashMap<*, *>?,
    private val activity: FragmentActivity,
    private val fallbackName:String?,
) : RecyclerView.Adapter<VendorListAdapter.VendorViewHolder>() {

    /**
     * Copied into a new map so later changes to the caller's map do not alter the filter; stays
     * null when no filters were passed.
     */
    private var  selectedFilters= selectedFilters?.let { java.util.HashMap(it) }
    /**
     * Adapter position of the row that should regain focus when it is attached again; starts at 0,
     * so the first row takes focus by default.
     */
    private var focusedPosition: Int = 0
    /**
     * Holds either the IAB vendor JSON or a one-entry fallback object; bindItem sets row text only
     * when this has at least one key.
     */
    private var vendorListJson: JSONObject? =null
    /**
     * Backs getItemCount and bindItem, and is empty until loadVendors runs.
     */
    private var filteredVendors: ArrayList<JSONObject> = ArrayList()
    /**
     * Letter buckets "A_F", "G_L", "M_R" and "S_Z"; when null or empty, no letter filtering is
     * applied.
     */
    var filterKeys: ArrayList<String>? = null
    var uiProperty: PcUiProperty? = null
    /**
     * Decides what the last row does on key code 26 and where its accessibility focus goes down.
     */
    var canLoadMore = false
        var loadMoreCallback: (() -> Unit)? = null
    /**
     * Must be set before row 0 is bound while accessibility is on, because its id is
     * force-unwrapped there.
     */
    internal var focusUpProvider: VendorListFragment.FocusIdProvider? = null

    /**
     * Lowercases each name once per vendor instead of on every comparison during the sort.
     */
    private data class SortItem(
        val lowerName: String,                 // used for sorting and letter buckets
        val jsonObject: JSONObject         // the actual JSON object
    )

    // Comparator to sort by lowerName ascending
    private class LowerNameComparator : Comparator<SortItem> {
        /**
         * Plain string comparison of already-lowercased names, so case never affects order, and
         * "acme" sorts before "Zeta".
         */
        override fun compare(a: SortItem, b: SortItem): Int =
            compareValues(a.lowerName, b.lowerName)
    }

    /**
     * The copy is shallow, and the new filters only apply when loadVendors runs again.
     */
    fun setSelectedFilters(selected: HashMap<*, *>) {
        this.selectedFilters = HashMap(selected)
    }

    fun updateFilterEnabled(enabled: Boolean) {
        this.isFilterEnabled = enabled
    }

    /**
     * Returns List of JSONObject from the IAB vendor list, filtered by the selected purposes
     * when filtering is enabled, and by the first letter of the vendor name
     * (A-F, G-L, M-R, S-Z) when filter keys are set.
     */
    internal fun loadVendors(): ArrayList<JSONObject> {
        //Load IAB vendor list
        var iabVendors =
            otPublishersSdk.getVendorListUI("iab") ?: JSONObject()
        // Copied into a local val so the mutable property can be smart-cast after the
        // null-or-empty check.
        val selected = selectedFilters

        // If vendorUtils is null or returns null, the list becomes empty and the fallback entry
        // below is shown.
        if (isFilterEnabled && !selected.isNullOrEmpty()) {
            iabVendors = vendorUtils?.getVendorsByPurpose(
                selected,
                iabVendors
            ) ?: JSONObject()
        }
        // A fresh list keeps results from an earlier load from mixing with this one.
        filteredVendors = ArrayList()
         //check if the IAB list is empty, or it's filter return empty list.
        val iabVendorIds = iabVendors.names()
        if (iabVendorIds == null || iabVendors.length()==0) {
            // No vendors found, show a single fallback entry
            vendorListJson = JSONObject()

            //create a Json object with the fallback name
            val fallbackVendor = JSONObject()
            // With a null fallbackName, org.json stores no "name" key, so bindItem's getString
            // fails and the error is logged instead of setting text.
            fallbackVendor.put("name",fallbackName)

            // Add the fallback entry to the list
            filteredVendors.add(fallbackVendor)
            // The key "0" makes vendorListJson.names() non-null, so bindItem still renders this
            // single row.
            vendorListJson?.put("0",fallbackVendor)
            return filteredVendors
        }

        //Setup a filtered Vendor List JSON Object to be used by SDK
        vendorListJson = iabVendors
        // Determine if filtering should be applied
        val filterKeyList = filterKeys
        // An empty list disables letter filtering in the same way as null.
        val shouldApplyFilter = filterKeyList != null && filterKeyList.isNotEmpty()
        val vendors = ArrayList<SortItem>()
        // Keys come in JSON iteration order, and the sort below makes the result independent of
        // it.
        for (i in 0 until iabVendorIds.length()) {
            try {
                val vendorId = iabVendorIds.optString(i)
                // Entries that are not JSON objects are skipped.
                val vendor = iabVendors.optJSONObject(vendorId) ?: continue

                val name = vendor.optString("name", "")

                // Apply filter only if needed
                if (shouldApplyFilter) {
                    // Vendors without a name drop out only when letter filtering is on; otherwise
                    // they are kept and sort first.
                    if (name.isEmpty()) continue

                    // Example: "Zeta Ads" gives 'z', which is kept only if "S_Z" is selected; a
                    // name starting with a digit or a non-Latin letter matches no bucket and is
                    // dropped.
                    val firstChar = name[0].lowercaseChar()
                    val isMatch = (firstChar in 'a'..'f' && filterKeyList?.contains("A_F") == true) ||
                            (firstChar in 'g'..'l' && filterKeyList?.contains("G_L") == true) ||
                            (firstChar in 'm'..'r' && filterKeyList?.contains("M_R") == true) ||
                            (firstChar in 's'..'z' && filterKeyList?.contains("S_Z") == true)

                    if (!isMatch) continue
                }
                vendors.add(
                    SortItem(
                        lowerName = name.lowercase(),  // precompute once
                        jsonObject = vendor
                    )
                )
            } catch (e: Exception) {
                // A failure skips only this vendor, and the loop carries on.
                OTLogger.error("TVVendorlist", "error while constructing VL json object lists,err : $e")
            }
        }

        // Example: "beta", "Alpha" and "cobalt" become "Alpha", "beta", "cobalt".
        vendors.sortWith(LowerNameComparator())

        val sortedVendorList = ArrayList<JSONObject>(vendors.size)
        for (item in vendors) {
            sortedVendorList.add(item.jsonObject)
        }

        filteredVendors = ArrayList(sortedVendorList)
        return filteredVendors
    }

    /**
     * Reads the position from holder.adapterPosition and not from the onBindViewHolder argument.
     */
    private fun bindItem(holder: VendorViewHolder) {
        val position = holder.adapterPosition
        var vendorId = ""
        OTLogger.error("TVVendorlist", "filtered vendors count ${filteredVendors.size}")
        // When vendorListJson is null or has no keys, the inflated text is left as it is.
        vendorListJson?.names()?.let {
            try {
                // Holders are never returned to the pool, so the listeners and colours set here
                // stay with this row's views.
                holder.setIsRecyclable(false)
                val vendor = filteredVendors[position]
                // A missing "id" gives an empty string, which is what onVendorFocused receives for
                // the fallback row.
                vendorId = vendor.optString("id")
                try {
                    holder.nameText.text = vendor.getString("name")

                    //For RTL apply text alignment
                    if (RtlHelper.isRtlEnabled(activity)) {
                        holder.nameText.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    }

                } catch (e: JSONException) {
                    OTLogger.error(
                        "OneTrust",
                        "exception thrown when rendering vendors, err : " + e.message
                    )
                }
            } catch (e: JSONException) {
                OTLogger.error("OneTrust", "exception thrown when rendering vendors, err : " + e.message)
            }
        }

        // Apply WCAG colors to vendor list item using uiProperty
        uiProperty?.menuProperty?.let { colorProps ->
            
                // Text color
                colorProps.textColor
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    // If the configured colour cannot be parsed, the row falls back to dark grey
                    // text. The initial bind uses the unfocused colours; focus repaints the row.
                    ColorParser.parseColorOrDefault(Color.DKGRAY, it).let { color ->
                        holder.nameText.setTextColor(color)
                    }
                }

        // Background color
            colorProps.backgroundColor
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    // If the colour cannot be parsed, the row falls back to a grey background.
                    ColorParser.parseColorOrDefault(Color.GRAY, it).let { color ->
                        holder.layout.setBackgroundColor(color)
                    }
                }
        }

        //setup A11Y strategy for Vendorlist if A11Y is turned on.
        if (AccessibilityUtils.logAccessibilityStatus(activity)) {
            //Set focus bridge on left anchor when focus move from Tab --> VL
            AccessibilityViewHelper.setNextFocusLeft(holder.itemView, R.id.vl_accessibility_focus_bridge_left)

            //Set focus bridge on down anchor whenever the user focus to last element in the list and has option to load more.
            if (holder.adapterPosition == filteredVendors.size - 1) {
                // With more to load, moving down goes to the bridge view; otherwise down points to
                // the row itself, so focus stays on the last row.
                if (canLoadMore) {
                    holder.itemView.nextFocusDownId = R.id.vl_accessibility_focus_bridge_down
                } else {
                    holder.itemView.nextFocusDownId = holder.itemView.id
                }
                // Forward focus is also kept on the last row.
                holder.itemView.nextFocusForwardId = holder.itemView.id
            }

            //set next focus up for the first item.
            if (holder.adapterPosition == 0) {
                holder.itemView.nextFocusUpId = focusUpProvider?.focusId()!!
            }
        }

        // The listener captures the position and vendorId from this bind, and they are reported
        // each time the row gains focus.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                listener.onVendorFocused(
                    position,
                    vendorId
                )
                uiProperty?.menuProperty?.let { colorProps ->
                    //Text Color
                    colorProps.focusedTextColor
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            ColorParser.parseColorOrDefault(Color.DKGRAY, it)
                                .let { color -> holder.nameText.setTextColor(color) }
                        }
                    //Text BG
                    colorProps.focusedBackgroundColor
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            ColorParser.parseColorOrDefault(Color.GRAY, it)
                                .let { color -> holder.layout.setBackgroundColor(color) }
                        }
                }
                // Avoid unnecessary updates
                if (holder.adapterPosition != RecyclerView.NO_POSITION && holder.adapterPosition != focusedPosition) {
                    // Recorded so that onViewAttachedToWindow can refocus this row after it
                    // scrolls back into view; NO_POSITION is never stored.
                    focusedPosition = holder.adapterPosition
                }
            } else {
                // Losing focus restores the unfocused colours, which also replaces any selected
                // colours set by DPAD right.
                uiProperty?.menuProperty?.let { colorProps ->
                    //Text Color
                    colorProps.textColor
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            ColorParser.parseColorOrDefault(Color.DKGRAY, it)
                                .let { color -> holder.nameText.setTextColor(color) }
                        }
                    //Text BG
                    colorProps.backgroundColor
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            ColorParser.parseColorOrDefault(Color.GRAY, it)
                                .let { color -> holder.layout.setBackgroundColor(color) }
                        }
                }
            }
        }
        // Returning true consumes the key; returning false leaves it to the default focus
        // navigation.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Pins focus restoration to this row before control passes to the right-hand pane.
                focusedPosition = holder.adapterPosition
                listener.onFocusRightEdge()
                // Repaints the row with the selected colours so it still looks chosen after focus
                // leaves.
                uiProperty?.menuProperty?.let { colorProps ->
                    //Text Color
                    colorProps.selectedTextColor
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            ColorParser.parseColorOrDefault(Color.DKGRAY, it)
                                .let { color -> holder.nameText.setTextColor(color) }
                        }
                    //Text BG
                    colorProps.selectedBackgroundColor
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            ColorParser.parseColorOrDefault(Color.GRAY, it)
                                .let { color -> holder.layout.setBackgroundColor(color) }
                        }
                }
                return@setOnKeyListener true
            } else if (holder.adapterPosition == 0 && KeyEventHelper.resolveKeyCode(
                    keyCode,
                    event
                ) == 25
            ) {
                // Key code 25 hands focus to the left edge only from the first row.
                listener.onFocusLeftEdge()
                return@setOnKeyListener true
            } else if (KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
                // DPAD center is consumed and nothing else happens.
                return@setOnKeyListener true
            }
            // Last item: load more or keep focus on it.
            else if (holder.adapterPosition == filteredVendors.size - 1 && KeyEventHelper.resolveKeyCode(
                    keyCode,
                    event
                ) == 26
            ) {
                // Key code 26 on the last row either asks for more vendors or keeps focus where it
                // is.
                if (canLoadMore) {
                    loadMoreCallback?.invoke()
                } else {
                    holder.itemView.requestFocus()
                }
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
    }

    /**
     * Zero until loadVendors has run.
     */
    override fun getItemCount() = filteredVendors.size

    internal fun resetFocus() {
        // After this, whichever row sits at position 0 takes focus the next time it is attached.
        focusedPosition = 0
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.ot_pc_list_item_tv_wcag, parent, false)
        return VendorViewHolder(view)
    }

    override fun onBindViewHolder(holder: VendorViewHolder, position: Int) {
        // All binding depends on the holder's own adapterPosition, so the position argument is not
        // used.
        bindItem(holder)
    }

    override fun onViewAttachedToWindow(holder: VendorViewHolder) {
        super.onViewAttachedToWindow(holder)
        // adapterPosition is NO_POSITION while the holder is unbound, so that case never takes
        // focus here.
        if (holder.adapterPosition == focusedPosition) {
            holder.itemView.requestFocus()  // re-apply focus when view is visible again
        }
    }

    class VendorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both ids must exist in ot_pc_list_item_tv_wcag, which provides the name text and the
         * background container.
         */
        val nameText: TextView = itemView.findViewById(R.id.tv_grp_name)
        val layout: LinearLayout = itemView.findViewById(R.id.tv_grp_layout)
    }
}
