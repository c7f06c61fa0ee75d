/*
 * Binds each purpose group object to a row showing its name, an optional link to its IAB
 * illustrations, and either a consent switch or an always-active label. Consent is read from the
 * SDK's local state at every bind, so rows show staged values when they are redrawn. A switch
 * change writes the group consent first, then the group's SDK consents and its children's consents
 * through ConsentStateHandler, and only then calls onConsentToggled. Name colours fall back to the
 * shared pcDataJson, which updatePcDataJson fills.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.consent.ConsentStateHandler
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.extensions.TextViewExtensions
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyFont
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyTextSize
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.IabIllustrationDetailsFragment
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.PreferenceCenterFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * The purpose groups of the preference center, one row each: the group's name and its consent switch,
 * or the always-active label for a group whose consent cannot be changed, and a link to its IAB illustrations. Turning a switch stages the
 * group's consent (with its subgroups' and SDKs') in [sdk], then tells [onConsentToggled].
 */
class PurposeListAdapter(
    private val context: Context,
    private val sdk: OTPublishersHeadlessSDK,
    eventCallback: EventCallback?,
    private val fragment: PreferenceCenterFragment,
    private val otConfiguration: OTConfiguration?,
    private val groups: JSONArray,
    private val pcData: PcData,
    private val onConsentToggled: (String, Boolean) -> Unit,
) : RecyclerView.Adapter<PurposeListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.ot_pc_purpose_name)
        val alwaysActive: TextView = view.findViewById(R.id.ot_pc_purpose_always_active)
        val consentSwitch: SwitchCompat = view.findViewById(R.id.ot_pc_purpose_consent_switch)
        val illustrationsLink: TextView = view.findViewById(R.id.ot_pc_purpose_illustrations_link)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ot_pc_purpose_list_item, parent, false))

    override fun getItemCount(): Int = groups.length()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions whose entry is not a JSON object are skipped without touching the holder.
        val group = groups.optJSONObject(position) ?: return
        val groupId = group.optString("groupId")
        val uiProperty = pcData.pcUiProperty

        holder.name.text = group.optString("groupName")
        val nameProperty = uiProperty?.purposeItemTitle
        // The colour is resolved in two layers: the purpose title colour if it parses, else the
        // stored PcTextColor, else dark grey.
        holder.name.setTextColor(
            ColorParser.parseColorOrDefault(
                ColorParser.parseColorOrDefault(Color.DKGRAY, pcDataJson.optString("PcTextColor")),
                nameProperty?.textColor,
            ),
        )
        // Alignment, size and font are applied only when the UI property has a purpose title
        // entry.
        nameProperty?.let {
            TextViewExtensions.applyTextAlignment(holder.name, it.textAlignment)
            holder.name.applyTextSize(it.fontProperty.fontSize)
            holder.name.applyFont(it.fontProperty, otConfiguration)
        }

        // A group with IAB illustrations links to them (IabIllustrationDetailsFragment over the preference center)
        val hasIllustrations = (group.optJSONArray("iabIllustrations")?.length() ?: 0) > 0
        // A missing or empty iabIllustrations array hides the link.
        holder.illustrationsLink.visibility = if (hasIllustrations) View.VISIBLE else View.GONE
        holder.illustrationsLink.text = pcData.illustrationsTitle
        holder.illustrationsLink.setOnClickListener {
            // The group object itself is handed to the dialog, which is shown through the
            // preference center's parent fragment manager; the SDK is passed in with setSdk after
            // the dialog is created.
            IabIllustrationDetailsFragment.Factory.newInstance(otConfiguration, group, pcData).apply { setSdk(sdk) }
                .show(fragment.parentFragmentManager, "OT_IAB_ILLUSTRATION_DETAILS_TAG")
        }

        // Cleared before any state change, so that setting isChecked on a recycled switch does not
        // stage consent for this group or the previous one.
        holder.consentSwitch.setOnCheckedChangeListener(null)
        val consent = sdk.getPurposeConsentLocal(groupId)
        // The value 2, from either the group's consentToggleStatus or the SDK's local consent,
        // replaces the switch with the always-active label. The early return leaves the switch
        // without a listener.
        if (group.optInt("consentToggleStatus") == 2 || consent == 2) {
            holder.consentSwitch.visibility = View.GONE
            holder.alwaysActive.visibility = View.VISIBLE
            holder.alwaysActive.text = uiProperty?.alwaysActiveStatus?.text
            // The label colour defaults to the name colour set above, so this step must run after
            // the name is styled.
            holder.alwaysActive.setTextColor(ColorParser.parseColorOrDefault(holder.name.currentTextColor, uiProperty?.alwaysActiveStatus?.textColor))
            return
        }
        holder.alwaysActive.visibility = View.GONE
        holder.consentSwitch.visibility = View.VISIBLE
        holder.consentSwitch.contentDescription = group.optString("groupName")
        // Only a local consent of 1 shows the switch on; any other value shows it off.
        holder.consentSwitch.isChecked = consent == 1
        val thumbOn = ColorParser.parseColorOrDefault(Color.parseColor("#1A73C8"), uiProperty?.toggleThumbColorOn)
        val thumbOff = ColorParser.parseColorOrDefault(Color.LTGRAY, uiProperty?.toggleThumbColorOff)
        // Checked thumbs use the configured on colour and all others the off colour. They fall
        // back to the fixed colour above and light grey when missing or unparsable.
        holder.consentSwitch.thumbTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(thumbOn, thumbOff),
        )
        // The track tint is replaced only when a non-empty track colour is configured, and one
        // colour is used for both states.
        uiProperty?.toggleTrackColor?.takeIf { it.isNotEmpty() }?.let {
            holder.consentSwitch.trackTintList = ColorStateList.valueOf(ColorParser.parseColorOrDefault(Color.GRAY, it))
        }
        holder.consentSwitch.setOnCheckedChangeListener { _, isChecked ->
            sdk.updatePurposeConsent(groupId, isChecked)
            // A new handler is created for each change, bound to the adapter's context.
            val consentHandler = ConsentStateHandler(context)
            consentHandler.updateGroupSdkConsent(sdk, groupId, isChecked)
            // Subgroups listed under children take the parent's new value.
            group.optJSONArray("children")?.let { consentHandler.updateSubGroupsConsent(it, isChecked, false, sdk) }
            // Called last, so the listener sees the SDK already updated for the group, its SDKs
            // and its subgroups.
            onConsentToggled(groupId, isChecked)
        }
    }

    companion object {
        /** The stored preference-center data the rows fall back to (e.g. its PcTextColor); set before the list is shown. */
        private var pcDataJson: JSONObject = JSONObject()

        @JvmStatic
        fun updatePcDataJson(pcData: JSONObject) {
            // Replaces the shared reference, so every later bind in any instance reads the new
            // object.
            pcDataJson = pcData
        }
    }
}
