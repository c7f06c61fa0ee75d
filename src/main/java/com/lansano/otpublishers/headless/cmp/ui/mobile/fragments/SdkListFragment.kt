/*
 * Shows the SDKs of the chosen groups in a bottom sheet, with rows that stage per-SDK consent in
 * the SDK set by the opener. onCreateView loads the preference-center data and groups, builds the
 * styling data, and installs a search listener that builds a fresh SdkAdapter for every query.
 * Each adapter works out which rows have switches, drives the Allow All switch from them, and
 * writes changes through onSdkToggled. Both the header arrow and the back key go through
 * navigateBack, which dismisses the sheet before calling onNavigateBackCallback. headlessSdk,
 * otConfiguration and the callback are meant to be set before the sheet is shown.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.SDKListData
import com.lansano.otpublishers.headless.cmp.ui.datamodels.SdkListDataFactory
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.DataConfigUtils
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.UiPropertyFactory
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.SdkListProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.UIPropertyManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The phone SDK list: the SDKs of the groups in the "OT_GROUP_ID_LIST" argument, each with its consent
 * switch (when "sdkLevelOptOutShow" is not "false"), or the always-active text for an SDK without a
 * toggle that has consent. The search field narrows the rows by name; the Allow All switch stages the
 * consent of every row with a switch. Back closes it and calls [onNavigateBackCallback].
 */
class SdkListFragment : BottomSheetDialogFragment() {

    /**
     * Holds the staged consent that every switch reads and writes; nothing in this class saves it.
     */
    var headlessSdk: OTPublishersHeadlessSDK? = null
    var otConfiguration: OTConfiguration? = null
    /**
     * Runs after the sheet has been dismissed by the arrow or the back key.
     */
    var onNavigateBackCallback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK is set by the opener and not saved: a sheet restored without it closes.
        if (headlessSdk == null) {
            dismiss()
        }
        MobileDataUtils.setupFragment(this, activity, "OT_SDK_LIST")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            // Dialog setup waits for the show event, when the sheet exists.
            setOnShowListener { dialogInterface ->
                val sheet = dialogInterface as BottomSheetDialog
                MobileDataUtils.setupDialog(context, sheet)
                // Cancelling and outside touches are turned off, so leaving goes through
                // navigateBack and its callback.
                sheet.setCancelable(false)
                sheet.setCanceledOnTouchOutside(false)
                sheet.setOnKeyListener { _, keyCode, event ->
                    if (MobileDataUtils.isBackKeyEvent(keyCode, event)) navigateBack()
                    // Returning false leaves the key event unconsumed.
                    false
                }
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ot_sdk_list, container, false)
        MobileDataUtils.initView("SdkList", context, view)
        val dataManager = ConsentDataManager(requireContext())
        val pcData = dataManager.getPcData()
        // Loaded once; searches filter this array without reloading it.
        val sdks = ConsentDataManager.getSdkList(groupIds(), dataManager.getPcGroups())
        val listData = sdkListData(pcData)

        view.findViewById<ImageView>(R.id.back_from_sdk_list).setOnClickListener { navigateBack() }
        view.findViewById<TextView>(R.id.sdk_list_title).apply {
            // The parsers keep the header title's colour, not its text: the title is the SDK list text
            text = listData.otSdkListUIProperty.sdkListText
            setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, listData.otSdkListUIProperty.headerTitleProperty.textColor))
        }
        // Only a configured background colour replaces the layout's, and one that does not parse
        // gives white.
        listData.backgroundColor?.let { view.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, it)) }
        view.findViewById<View>(R.id.sdk_list_divider)
            .setBackgroundColor(ColorParser.parseColorOrDefault(Color.LTGRAY, listData.dividerColor))
        val recycler = view.findViewById<RecyclerView>(R.id.sdk_list_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
        }
        val allowAll = view.findViewById<SwitchCompat>(R.id.sdk_list_allow_all)
        allowAll.text = listData.allowAllToggleTextProperty.text
        // The Allow All text keeps the layout colour unless one is configured.
        listData.allowAllToggleTextProperty.textColor?.let { allowAll.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, it)) }
        val noResults = view.findViewById<TextView>(R.id.sdk_list_no_results)
        val search = view.findViewById<EditText>(R.id.sdk_list_search)
        TextStyleHelper.applySearchBar(search, noResults, listData.searchBarProperty)
        // The rows are the SDKs whose name holds the search text
        val show = { query: String ->
            val found = objects(sdks).filter { it.optString("Name").contains(query, ignoreCase = true) }
            recycler.adapter = SdkAdapter(JSONArray(found), listData, allowAll)
            noResults.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
        }
        // The empty query matches every name, so the first adapter shows all SDKs.
        show("")
        // Every edit creates a new adapter, which recomputes the switch ids and Allow All for the
        // narrowed rows. For example, with SDKs "Ads" and "Analytics", typing "an" keeps only
        // Analytics, and Allow All then reflects that row alone.
        search.doAfterTextChanged { show(it.toString()) }
        return view
    }

    /** The group ids handed in as "[id, id, …]"; none gives all groups. */
    private fun groupIds(): List<String> {
        val ids = arguments?.getString("OT_GROUP_ID_LIST")
        // The argument holds a JSON array string, so ["C1","C2"] gives C1 and C2. A missing or
        // empty string gives an empty list.
        if (ids.isNullOrEmpty()) return emptyList()
        return try {
            // Entries are read with optString, so non-string entries become their string form. A
            // string that is not a JSON array is logged and treated like no argument.
            val array = JSONArray(ids)
            (0 until array.length()).map { array.optString(it) }
        } catch (e: JSONException) {
            OTLogger.error("OTSdkList", "Invalid group id list $ids: ${e.message}")
            emptyList()
        }
    }

    private fun sdkListData(pcData: JSONObject): SDKListData {
        val ctx = requireContext()
        val themeMode = TextStyleHelper.getDisplayMode(ctx, otConfiguration)
        val propertyManager = UIPropertyManager(ctx)
        // A missing SDK list property is replaced by a default one, so the factory receives a
        // non-null property.
        val sdkListProperty = propertyManager.getSdkListProperty(themeMode, pcData) ?: SdkListProperty()
        val vendorListProperty = propertyManager.getVendorListProperty(themeMode, pcData, JSONObject())
        return SdkListDataFactory(
            pcData,
            DataConfigUtils(ctx, themeMode),
            sdkListProperty,
            vendorListProperty,
            UiPropertyFactory,
            null
        ).toSdkListData()
    }

    private fun navigateBack() {
        // Dismisses first, so the callback runs with the sheet already closing.
        dismiss()
        onNavigateBackCallback?.invoke()
    }

    private fun onSdkToggled(sdkId: String, consent: Boolean) {
        // Only stages the value in the SDK; without an SDK the change is dropped.
        headlessSdk?.updateSDKConsentStatus(sdkId, consent)
    }

    /**
     * Skips entries that are not JSON objects, so the result can be shorter than sdks.length().
     */
    private fun objects(sdks: JSONArray): List<JSONObject> = (0 until sdks.length()).mapNotNull { sdks.optJSONObject(it) }

    /** The rows of [sdks]; [allowAll] stages the consent of every one that has a switch. */
    private inner class SdkAdapter(private val sdks: JSONArray, private val listData: SDKListData, private val allowAll: SwitchCompat) :
        RecyclerView.Adapter<SdkViewHolder>() {

        /**
         * Switches are shown unless the argument is exactly the string "false"; a missing argument
         * shows them.
         */
        private val togglesShown = arguments?.getString("sdkLevelOptOutShow") != "false"
        /**
         * Ids of the rows that get a switch: switches must be shown and toggleStatus must not be
         * -1, with an absent value counting as 0. Allow All acts on these ids only, so it leaves
         * rows without a switch untouched.
         */
        private val switchIds =
            if (togglesShown) objects(sdks).filter { it.optInt("toggleStatus", 0) != -1 }.map { it.optString("SdkId") } else emptyList()

        /**
         * One state list shared by Allow All and every row switch. Checked thumbs take the on
         * colour, else grey; others take the off colour, else light grey.
         */
        private val thumbs = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(
                ColorParser.parseColorOrDefault(Color.GRAY, listData.toggleThumbColorOn),
                ColorParser.parseColorOrDefault(Color.LTGRAY, listData.toggleThumbColorOff)
            )
        )

        init {
            allowAll.thumbTintList = thumbs
            // Hidden when no row in the current results has a switch, for example when a search
            // matches only SDKs without toggles.
            allowAll.visibility = if (switchIds.isEmpty()) View.GONE else View.VISIBLE
            // A click, not a check change, applies the new Allow All state, so setting isChecked
            // in updateAllowAll stages nothing. notifyDataSetChanged then rebinds every row to
            // show the staged values.
            allowAll.setOnClickListener {
                switchIds.forEach { onSdkToggled(it, allowAll.isChecked) }
                notifyDataSetChanged()
            }
            updateAllowAll()
        }

        private fun updateAllowAll() {
            // On only when every switch id has local consent 1, so one SDK at 0 turns it off. An
            // empty list counts as all on, but the switch is hidden in that case.
            allowAll.isChecked = switchIds.all { headlessSdk?.getSDKConsentLocal(it) == 1 }
        }

        override fun getItemCount(): Int = sdks.length()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SdkViewHolder =
            SdkViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ot_sdk_list_item, parent, false))

        override fun onBindViewHolder(holder: SdkViewHolder, position: Int) {
            val sdk = sdks.optJSONObject(position) ?: return
            val sdkId = sdk.optString("SdkId")
            // Without an SDK the consent counts as -1, so the switch shows off and no
            // always-active text appears.
            val consent = headlessSdk?.getSDKConsentLocal(sdkId) ?: -1
            // A missing toggleStatus counts as 0 and gives a switch; only -1 marks an SDK without
            // one.
            val hasToggle = sdk.optInt("toggleStatus", 0) != -1

            holder.name.text = sdk.optString("Name")
            holder.description.text = sdk.optString("Description")
            // The description shows only when descriptions are enabled and the text is non-empty.
            holder.description.visibility =
                if (listData.showSdkDescription && sdk.optString("Description").isNotEmpty()) View.VISIBLE else View.GONE
            listData.summaryTitle.textColor?.let { holder.name.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, it)) }
            listData.summaryDescription.textColor?.let {
                holder.description.setTextColor(ColorParser.parseColorOrDefault(Color.DKGRAY, it))
            }

            // Both the SDK's toggle status and the sdkLevelOptOutShow argument must allow the
            // switch.
            holder.consent.visibility = if (hasToggle && togglesShown) View.VISIBLE else View.GONE
            holder.consent.isChecked = consent == 1
            holder.consent.contentDescription = sdk.optString("Name")
            holder.consent.thumbTintList = thumbs
            holder.consent.text = listData.consentLabel
            // A click listener rather than a check-change one, so setting isChecked during binding
            // stages nothing. After staging, Allow All is recomputed from all switch ids.
            holder.consent.setOnClickListener {
                onSdkToggled(sdkId, holder.consent.isChecked)
                updateAllowAll()
            }

            // Needs both no toggle and consent 1. An SDK without a toggle and without consent, or
            // one whose switch is turned off by the argument, shows neither a switch nor the
            // label.
            holder.alwaysActive.visibility = if (!hasToggle && consent == 1) View.VISIBLE else View.GONE
            // The text and colour come from the opener's arguments, not the styling data, and a
            // missing colour keeps the layout colour.
            holder.alwaysActive.text = arguments?.getString("ALWAYS_ACTIVE_TEXT")
            arguments?.getString("ALWAYS_ACTIVE_TEXT_COLOR")?.let {
                holder.alwaysActive.setTextColor(ColorParser.parseColorOrDefault(Color.DKGRAY, it))
            }
        }
    }

    private class SdkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.sdk_name)
        val description: TextView = view.findViewById(R.id.sdk_description)
        val consent: SwitchCompat = view.findViewById(R.id.sdk_consent_switch)
        val alwaysActive: TextView = view.findViewById(R.id.sdk_always_active)
    }
}
