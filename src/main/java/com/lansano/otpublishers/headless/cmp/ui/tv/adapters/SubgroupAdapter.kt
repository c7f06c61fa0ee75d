package com.lansano.otpublishers.headless.cmp.ui.tv.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.AgeGateStore
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import org.json.JSONArray
import org.json.JSONObject

/**
 * The subgroups of a purpose in the TV purpose detail. Selecting a row shows that subgroup's
 * details in the panel; when child toggles are allowed it toggles the subgroup's consent instead
 * (unless the age gate blocks the parent group).
 */
class SubgroupAdapter(
    private val children: JSONArray,
    private val context: Context,
    private val sdk: OTPublishersHeadlessSDK,
    val listener: SubgroupListener,
    private val pcData: PcData,
    private val allowChildToggle: Boolean,
    private val parentGroupId: String
) : RecyclerView.Adapter<SubgroupAdapter.SubgroupViewHolder>() {

    /** The purpose detail's side of its subgroup list and its links. */
    interface SubgroupListener {
        fun onGroupDetailsChanged(groupDetails: JSONObject)
        fun onItemIndexChanged(index: Int)
        fun onListRefresh()
        fun onItemConsentChanged(state: Int, consent: Boolean, hasLegInt: Boolean)
        fun requestInitialFocus()
        fun updateUi()
        fun openSdkList()
        fun openVendorList()
        fun openPolicyDetails()
        fun dismissWithResult()
        fun markChildListReady()
    }

    /** The screen that opened a purpose detail; its adapter's listener gets the detail's result. */
    interface ActionListener {
        val adapter: SubgroupAdapter
    }

    class SubgroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.tv_grp_name)
        val layout: LinearLayout = view.findViewById(R.id.tv_grp_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubgroupViewHolder =
        SubgroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ot_pc_list_item_tv_wcag, parent, false))

    override fun getItemCount(): Int = children.length()

    override fun onBindViewHolder(holder: SubgroupViewHolder, position: Int) {
        // A position without a JSON object binds nothing.
        val child = children.optJSONObject(position) ?: return
        val groupId = child.optString("groupId")
        holder.nameText.text = child.optString("groupName")
        // Without a configured colour the row keeps the layout's text colour. A colour that cannot
        // be parsed falls back to gray.
        pcData.pcUiProperty?.sectionDescription?.textColor?.takeIf { it.isNotEmpty() }?.let {
            holder.nameText.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, it))
        }
        // The position is read when focus arrives rather than at bind time, so it follows the row
        // if it moves.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) listener.onItemIndexChanged(holder.adapterPosition)
        }
        holder.itemView.setOnClickListener {
            // The age gate is read again on each click, so a change to it counts from the next
            // click on.
            if (allowChildToggle && AgeGateStore(context).isConsentAllowed(parentGroupId)) {
                // This flips the staged consent. Status 1 becomes off, and any other status, 0 or
                // -1 for example, becomes on.
                val consent = sdk.getPurposeConsentLocal(groupId) != 1
                sdk.updatePurposeConsent(groupId, consent)
                // Legitimate interest is reported as held only when its local status is exactly 1.
                listener.onItemConsentChanged(1, consent, sdk.getPurposeLegitInterestLocal(groupId) == 1)
                // Rebinds the row so it shows the staged change.
                notifyItemChanged(holder.adapterPosition)
            } else {
                // The panel switches to the subgroup and keeps this list, instead of building one from the subgroup.
                listener.markChildListReady()
                listener.onGroupDetailsChanged(child)
            }
        }
    }
}
