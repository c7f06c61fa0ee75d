package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * TV SDK list: the SDKs of [groupIds] (every group's when empty), narrowed by the A–F, G–L, M–R
 * and S–Z letter filters, with the focused SDK's consent beside the list and Allow All, Reject
 * All and Confirm below it. With a host (the TV container) the buttons go to it as actions 41-43;
 * without one the list saves consent by itself.
 */
class SdkListFragment : DialogFragment() {

    /**
     * When this is set, the footer buttons only report actions 41–43, and saving and closing are
     * left to it.
     */
    var hostFragment: PreferenceCenterFragment.ActionListener? = null
    var groupIds: ArrayList<String> = ArrayList()
    var sdk: OTPublishersHeadlessSDK? = null
    var eventListener: EventCallback? = null
    var otConfiguration: OTConfiguration? = null

    var filterAlphabetAF: View? = null
    var filterAlphabetGL: View? = null
    var filterAlphabetMR: View? = null
    var filterAlphabetSZ: View? = null

    /**
     * These are the active letter ranges. They combine with OR, and an empty list shows every SDK.
     */
    private val filterKeys = ArrayList<String>()
    /**
     * This holds every SDK, sorted by lower-cased name, so "apple" comes before "Banana". The rows
     * are this list or a filtered subset in the same order.
     */
    private var allSdks: List<JSONObject> = emptyList()
    private val rowAdapter = SdkRowAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).also { KeyEventHelper.onBackReleased(it) { dismissSdkList() } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ot_sdk_list_tv_fragment, container, false)
        // The theme comes from the shared companion field. If it is null, the background is white.
        view.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, uiProperty?.backgroundColor))
        val dataManager = ConsentDataManager(requireContext())
        val pcUiData = dataManager.getPcData().optJSONObject("pcUIData") ?: JSONObject()
        val buttons = pcUiData.optJSONObject("buttons") ?: JSONObject()

        val title = view.findViewById<TextView>(R.id.tv_sdk_list_title)
        // If any part of this path is missing, the title stays empty.
        title.text = pcUiData.optJSONObject("purposeTree")?.optJSONObject("styling")?.optJSONObject("headerTitle")?.optString("text")
        title.accessibilityDelegate = SdkListHeaderDelegate(this)
        val close = view.findViewById<ImageButton>(R.id.tv_sdk_list_close)
        close.setOnClickListener { dismissSdkList() }
        close.accessibilityDelegate = CloseDelegate(this)

        filterAlphabetAF = view.findViewById<Button>(R.id.tv_sdk_filter_a_f).apply { accessibilityDelegate = FilterAlphabetAFDelegate(this@SdkListFragment) }
        filterAlphabetGL = view.findViewById<Button>(R.id.tv_sdk_filter_g_l).apply { accessibilityDelegate = FilterAlphabetGLDelegate(this@SdkListFragment) }
        filterAlphabetMR = view.findViewById<Button>(R.id.tv_sdk_filter_m_r).apply { accessibilityDelegate = FilterAlphabetMRDelegate(this@SdkListFragment) }
        filterAlphabetSZ = view.findViewById<Button>(R.id.tv_sdk_filter_s_z).apply { accessibilityDelegate = FilterAlphabetSZDelegate(this@SdkListFragment) }
        filterAlphabetAF?.setOnClickListener { applyFilter("A_F", it) }
        filterAlphabetGL?.setOnClickListener { applyFilter("G_L", it) }
        filterAlphabetMR?.setOnClickListener { applyFilter("M_R", it) }
        filterAlphabetSZ?.setOnClickListener { applyFilter("S_Z", it) }

        view.findViewById<Button>(R.id.tv_btn_sdk_allow_all).apply {
            text = buttons.optJSONObject("acceptAll")?.optString("text")
            setOnClickListener { saveConsentAndDismiss(41, "SDKList - Allow All") }
            accessibilityDelegate = AllowAllDelegate(this@SdkListFragment)
        }
        view.findViewById<Button>(R.id.tv_btn_sdk_reject_all).apply {
            text = buttons.optJSONObject("rejectAll")?.optString("text")
            setOnClickListener { saveConsentAndDismiss(42, "SDKList - Reject All") }
            accessibilityDelegate = RejectAllDelegate(this@SdkListFragment)
        }
        view.findViewById<Button>(R.id.tv_btn_sdk_confirm).apply {
            text = buttons.optJSONObject("savePreferencesButton")?.optString("text")
            setOnClickListener { saveConsentAndDismiss(43, "SDKList - Confirm") }
            accessibilityDelegate = ConfirmDelegate(this@SdkListFragment)
        }
        // "Continue without accepting" is offered with the banner's close-button text, when the
        // banner has one.
        val continueText = dataManager.getBannerJson().optJSONObject("bannerUIData")?.optJSONObject("buttons")
            ?.optJSONObject("closeButton")?.optString("text").orEmpty()
        view.findViewById<Button>(R.id.tv_btn_sdk_continue).apply {
            text = continueText
            // The button is hidden when the banner has no close text, so focus never lands on a
            // blank button.
            visibility = if (continueText.isEmpty()) View.GONE else View.VISIBLE
            setOnClickListener { dismissSdkList() }
            accessibilityDelegate = ContinueWithoutAcceptingDelegate(this@SdkListFragment)
        }

        allSdks = try {
            // Entries that are not objects are dropped. A malformed list is logged and shows no
            // rows instead of failing the screen.
            val sdks = ConsentDataManager.getSdkList(groupIds, dataManager.getPcGroups())
            (0 until sdks.length()).mapNotNull { sdks.optJSONObject(it) }.sortedBy { it.optString("Name").lowercase() }
        } catch (e: JSONException) {
            OTLogger.error("TVSdkList", "error while reading the SDK list, err: " + e.message)
            emptyList()
        }
        rowAdapter.rows = allSdks
        view.findViewById<RecyclerView>(R.id.tv_sdk_list_rv).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = rowAdapter
        }
        return view
    }

    /** Focus reached the footer buttons through accessibility: the SDK details step aside. */
    fun onAccessibilityFocus() {
        // Only focus inside the details is cleared. Nothing new is focused here.
        childFragmentManager.findFragmentById(R.id.tv_sdk_list_details)?.view?.findFocus()?.clearFocus()
    }

    /**
     * Allow All (41), Reject All (42) or Confirm (43): the host saves consent and closes the
     * consent UI; without one, the list saves consent for [interaction] and closes itself.
     */
    fun saveConsentAndDismiss(action: Int, interaction: String) {
        val host = hostFragment
        if (host != null) {
            host.onButtonAction(action)
        } else {
            // Without an SDK, nothing is saved, but the list still closes.
            sdk?.saveConsent(interaction)
            dismissSdkList()
        }
    }

    /** Toggles the letter range [key] ("A_F", "G_L", "M_R", "S_Z"), marks [filterView] and reloads the rows. */
    fun applyFilter(key: String, filterView: View?) {
        // remove returns false when the key is absent, so one call toggles it. Clicking A_F twice
        // leaves no filter, and every SDK shows again.
        if (!filterKeys.remove(key)) filterKeys.add(key)
        filterView?.isSelected = filterKeys.contains(key)
        // A name with no first character never matches. A first letter outside a–z, such as a
        // digit, only shows when no filter is on. For example, "Zeta" gives 'z', which matches
        // S_Z.
        rowAdapter.rows = if (filterKeys.isEmpty()) allSdks else allSdks.filter { sdkItem ->
            val first = sdkItem.optString("Name").firstOrNull()?.lowercaseChar() ?: return@filter false
            (first in 'a'..'f' && filterKeys.contains("A_F")) || (first in 'g'..'l' && filterKeys.contains("G_L")) ||
                (first in 'm'..'r' && filterKeys.contains("M_R")) || (first in 's'..'z' && filterKeys.contains("S_Z"))
        }
        // The whole list is rebound, because the filtered subset can differ at any position.
        rowAdapter.notifyDataSetChanged()
    }

    /** Closes the SDK list and goes back to the screen under it. */
    fun dismissSdkList() {
        dismiss()
    }

    /** Shows the consent of [sdkItem] ({Name, SdkId, Description, toggleStatus}) beside the list. */
    private fun showConsent(sdkItem: JSONObject) {
        // Each show replaces the details with a new fragment, so they always match the last row
        // that got focus or a click.
        val fragment = ConsentCheckFragment().apply {
            this.sdkItem = sdkItem
            sdkList = this@SdkListFragment
        }
        childFragmentManager.beginTransaction().replace(R.id.tv_sdk_list_details, fragment).commit()
    }

    private inner class SdkRowAdapter : RecyclerView.Adapter<SdkRowAdapter.Row>() {
        var rows: List<JSONObject> = emptyList()

        inner class Row(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.tv_grp_name)
            val layout: LinearLayout = view.findViewById(R.id.tv_grp_layout)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
            Row(LayoutInflater.from(parent.context).inflate(R.layout.ot_pc_list_item_tv_wcag, parent, false))

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: Row, position: Int) {
            val sdkItem = rows[position]
            holder.name.text = sdkItem.optString("Name")
            // The focused row shows in the list's focus colours, as on the other TV lists
            val colors = uiProperty?.menuProperty
            fun paint(focused: Boolean) {
                holder.name.setTextColor(ColorParser.parseColorOrDefault(Color.DKGRAY, if (focused) colors?.focusedTextColor else colors?.textColor))
                // When the menu colours are absent, a focused row defaults to light grey and an
                // unfocused one to transparent.
                holder.layout.setBackgroundColor(ColorParser.parseColorOrDefault(if (focused) Color.LTGRAY else Color.TRANSPARENT, if (focused) colors?.focusedBackgroundColor else colors?.backgroundColor))
            }
            // A row can be bound while it holds focus, so the current focus state is painted, not
            // the unfocused look.
            paint(holder.itemView.hasFocus())
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) showConsent(sdkItem)
                paint(hasFocus)
            }
            holder.itemView.setOnClickListener { showConsent(sdkItem) }
        }
    }

    /**
     * These are static fields. The opener sets them before the list is shown, and they keep their
     * values until replaced.
     */
    companion object {
        /** The preference center's theme, shared by the purpose detail that opens the list. */
        @JvmField
        var uiProperty: PcUiProperty? = null

        /** True when the preference center shows SDK-level opt-outs: the list then offers each SDK's consent. */
        @JvmField
        var sdkMode: Boolean = false

        @JvmField
        var pcData: PcData? = null
    }
}
