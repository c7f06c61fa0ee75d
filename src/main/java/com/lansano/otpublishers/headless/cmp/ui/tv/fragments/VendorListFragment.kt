package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.uiutils.OTVendorUtils
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.ui.tv.PcDataLoader
import com.lansano.otpublishers.headless.cmp.ui.tv.TvButtonsHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.adapters.VendorListAdapter
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * TV vendor list: the IAB vendors (optionally only those of the chosen purposes), narrowed by
 * the A–F, G–L, M–R and S–Z letter filters, with the focused vendor's details beside the list and
 * Allow All, Reject All and Confirm below it. Shown as a dialog by the TV container (its action
 * listener then saves consent) or by the purpose detail (no listener: the list saves by itself).
 */
class VendorListFragment : DialogFragment() {

    /** Gives the id of the view above the first vendor row, for the accessibility focus order. */
    interface FocusIdProvider {
        fun focusId(): Int?
    }

    private var eventListener: EventCallback? = null
    private var actionListener: PreferenceCenterFragment.ActionListener? = null
    private var sdk: OTPublishersHeadlessSDK? = null
    private var vendorUtils: OTVendorUtils? = null
    private var otConfiguration: OTConfiguration? = null
    private var purposeFilterEnabled = false
    /**
     * This is null until setPurposeFilter is called. It is handed to the adapter as it is.
     */
    private var selectedPurposes: HashMap<String, String>? = null

    /** "iab" or "google": picks the list's title. */
    var vendorListUiType: String = "iab"

    private val filterKeys = ArrayList<String>()
    private var adapter: VendorListAdapter? = null
    private var vendorList: RecyclerView? = null
    private var details: VendorDetailsTvFragment? = null
    private var focusedPosition = 0
    private var filterButtons: Map<String, Button> = emptyMap()
    private var confirmButton: Button? = null

    fun setEventListener(listener: EventCallback?) {
        eventListener = listener
    }

    fun setActionListener(listener: PreferenceCenterFragment.ActionListener?) {
        actionListener = listener
    }

    fun setOTPublishersHeadlessSDK(sdk: OTPublishersHeadlessSDK) {
        this.sdk = sdk
    }

    fun setVendorUtils(vendorUtils: OTVendorUtils?) {
        this.vendorUtils = vendorUtils
    }

    /**
     * Turns the purpose filter on or off; [selectedPurposes] maps each chosen group id to its
     * type.
     */
    fun setPurposeFilter(filterEnabled: Boolean, selectedPurposes: HashMap<String, String>) {
        purposeFilterEnabled = filterEnabled
        this.selectedPurposes = selectedPurposes
    }

    fun setOTConfiguration(configuration: OTConfiguration?) {
        otConfiguration = configuration
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).also { KeyEventHelper.onBackReleased(it) { close() } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ot_vendor_list_tv_fragment, container, false)
        // Empty or malformed vendor data reads as an empty object, so every lookup below falls
        // back to its default.
        val vendorData = readJson(ConsentDataManager(requireContext()).getVendorData())
        val vlGeneral = vendorData.optJSONObject("vendorListUIData")?.optJSONObject("general") ?: JSONObject()
        val buttons = ConsentDataManager(requireContext()).getPcData().optJSONObject("pcUIData")?.optJSONObject("buttons") ?: JSONObject()

        // Any value other than "google" gives the IAB title. pageHeaderTitle is used when the
        // chosen key is absent.
        val titleKey = if (vendorListUiType == "google") "googleVendorsTitle" else "iabVendorsTitle"
        view.findViewById<TextView>(R.id.tv_vl_title).text = vlGeneral.optString(titleKey, vlGeneral.optString("pageHeaderTitle"))
        view.findViewById<ImageButton>(R.id.tv_vl_back).setOnClickListener { close() }

        filterButtons = mapOf(
            "A_F" to view.findViewById(R.id.tv_vl_filter_a_f),
            "G_L" to view.findViewById(R.id.tv_vl_filter_g_l),
            "M_R" to view.findViewById(R.id.tv_vl_filter_m_r),
            "S_Z" to view.findViewById(R.id.tv_vl_filter_s_z)
        )
        filterButtons.forEach { (key, button) -> button.setOnClickListener { applyFilter(key) } }

        bindButton(view, R.id.tv_btn_vl_allow_all, buttons.optJSONObject("acceptAll"), 31, "VendorList - Allow All")
        bindButton(view, R.id.tv_btn_vl_reject_all, buttons.optJSONObject("rejectAll"), 32, "VendorList - Reject All")
        // Confirm is kept because RIGHT from the details moves focus to it.
        confirmButton = bindButton(view, R.id.tv_btn_vl_confirm, buttons.optJSONObject("savePreferencesButton"), 33, "VendorList - Confirm")

        TvButtonsHelper.focusBridgesOnlyByRoute(view, R.id.vl_accessibility_focus_bridge_left, R.id.vl_accessibility_focus_bridge_down, R.id.vl_focus_redirector)
        // The bridge left of the list and the details' redirector hand focus back to the vendor's row
        for (id in intArrayOf(R.id.vl_accessibility_focus_bridge_left, R.id.vl_focus_redirector)) {
            // 24 is the value handleKeyNavigation reads as "back to the focused row", not a key
            // that was pressed.
            view.findViewById<View>(id).setOnFocusChangeListener { _, hasFocus -> if (hasFocus) handleKeyNavigation(24) }
        }

        val uiProperty = PcDataLoader.loadPcData(requireContext())?.pcUiProperty
        // The vendor details share this theme. Without PcData, they keep whatever theme was set
        // before.
        uiProperty?.let { VendorDetailsTvFragment.sharedUiProperties = it }
        val fallbackName = vlGeneral.optJSONObject("searchBar")?.optString("searchNoResultsFoundText")
        val sdk = this.sdk
        vendorList = view.findViewById(R.id.tv_vl_list)
        // Without an SDK, no adapter is set, and the list stays empty.
        if (sdk != null) {
            adapter = VendorListAdapter(vendorUtils, this, sdk, purposeFilterEnabled, selectedPurposes, requireActivity(), fallbackName).apply {
                this.uiProperty = uiProperty
                focusUpProvider = object : FocusIdProvider {
                    // UP from the first row goes to the A–F filter.
                    override fun focusId(): Int = R.id.tv_vl_filter_a_f
                }
                loadVendors()
            }
            vendorList?.layoutManager = LinearLayoutManager(requireContext())
            vendorList?.adapter = adapter
        }
        return view
    }

    private fun bindButton(root: View, id: Int, data: JSONObject?, action: Int, interaction: String): Button {
        val button = root.findViewById<Button>(id)
        button.text = data?.optString("text")
        button.setOnClickListener { onButtonAction(action, interaction) }
        return button
    }

    /**
     * Allow All (31), Reject All (32) or Confirm (33): the container saves consent and closes the
     * consent UI; without one, the list saves consent for [interaction] and closes itself.
     */
    private fun onButtonAction(action: Int, interaction: String) {
        // With a container, it saves consent and closes the UI. Without one, the list saves
        // consent for the interaction and dismisses itself. A null SDK skips the save.
        val listener = actionListener
        if (listener != null) {
            listener.onButtonAction(action)
        } else {
            sdk?.saveConsent(interaction)
            dismiss()
        }
    }

    /** Close: the list is a dialog, so it dismisses itself; the container then goes back a step. */
    private fun close() {
        // The dialog is dismissed first, then 23 sends the container back a step. Without a
        // container, closing only dismisses.
        dismiss()
        actionListener?.onButtonAction(23)
    }

    /** Toggles the letter range [key] ("A_F", "G_L", "M_R", "S_Z") and reloads the rows. */
    private fun applyFilter(key: String) {
        // remove returns false when the key is absent, so one call toggles it. Pressing G_L twice
        // leaves no filter.
        if (!filterKeys.remove(key)) filterKeys.add(key)
        filterButtons[key]?.isSelected = filterKeys.contains(key)
        adapter?.apply {
            // The adapter gets a copy, so later toggles here do not change its keys until the next
            // call.
            filterKeys = ArrayList(this@VendorListFragment.filterKeys)
            loadVendors()
            // The rows are reloaded before focus is reset and the list is redrawn, so focus and
            // views follow the new rows.
            resetFocus()
            notifyDataSetChanged()
        }
    }

    /** Shows the details of the vendor of the focused row beside the list. */
    fun onVendorFocused(position: Int, vendorId: String) {
        // This is kept so that 24 from the details returns to this row.
        focusedPosition = position
        // A vendor missing from the IAB list, or a missing SDK, gives empty details.
        val vendor = sdk?.getVendorListUI("iab")?.optJSONObject(vendorId) ?: JSONObject()
        details = VendorDetailsTvFragment().apply {
            sdk = this@VendorListFragment.sdk
            vendorDetails = vendor
            navigationListener = this@VendorListFragment
            eventListener = this@VendorListFragment.eventListener
        }
        // Each focus replaces the details with a new fragment. details was assigned just above.
        childFragmentManager.beginTransaction().replace(R.id.tv_vl_details, details!!).commit()
    }

    /** RIGHT on a row moves focus into the vendor's details. */
    fun onFocusRightEdge() {
        details?.requestInitialFocus()
    }

    /** UP on the first row moves focus to the letter filters. */
    fun onFocusLeftEdge() {
        filterButtons["A_F"]?.requestFocus()
    }

    /** Clears the details' focus before it moves out of them. */
    fun prepareForNavigation() {
        details?.view?.findFocus()?.clearFocus()
    }

    /** From the details: 24 goes back to the vendor's row, RIGHT on to the buttons. */
    fun handleKeyNavigation(keyCode: Int) {
        when (keyCode) {
            // If the row is scrolled off and has no view holder, focus stays where it is.
            24 -> vendorList?.findViewHolderForAdapterPosition(focusedPosition)?.itemView?.requestFocus()
            // Any other code is ignored.
            KeyEvent.KEYCODE_DPAD_RIGHT -> confirmButton?.requestFocus()
        }
    }

    private fun readJson(data: String): JSONObject = try {
        // Empty data is treated as an empty object, not a parse error. Malformed JSON is logged
        // and also gives an empty object.
        if (data.isEmpty()) JSONObject() else JSONObject(data)
    } catch (e: JSONException) {
        OTLogger.error("TVVendorlist", "error while reading the vendor list data, err: " + e.message)
        JSONObject()
    }
}
