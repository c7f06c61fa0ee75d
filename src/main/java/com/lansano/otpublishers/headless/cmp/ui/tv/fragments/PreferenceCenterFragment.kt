package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.PcDataLoader
import com.lansano.otpublishers.headless.cmp.ui.tv.TvButtonsHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.adapters.GroupListAdapter
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ButtonProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import org.json.JSONArray
import org.json.JSONObject

/**
 * The TV preference center, shown by [TvContainerFragment]: the purpose groups on the left (a group's
 * description beside them; selecting one opens its [TvPurposeDetailFragment]), and the Confirm, Allow All,
 * Reject All and vendor-list buttons below. Its buttons and back arrow hand their action codes to the
 * [ActionListener] (the container): 14 Confirm, 21 Allow All, 22 Reject All, 17 the vendor list, 23 back.
 */
class PreferenceCenterFragment : Fragment() {

    /** The host of the preference center (the TV container). */
    interface ActionListener {
        fun onPreferenceCenterSaved()
        fun onButtonAction(action: Int)
        fun setFocusedButton(value: Int)
    }

    /**
     * This is the only target. A null focusTarget means the group list.
     */
    enum class FocusTarget { BUTTONS }

    private var otEventListener: EventCallback? = null
    private var otActionListener: ActionListener? = null
    private var otSdk: OTPublishersHeadlessSDK? = null
    var otConfiguration: OTConfiguration? = null

    /** Whether the preference center shows its consent text (the summary description): when opened from the banner. */
    private var hasConsentText = false

    /** The group list's adapter. */
    var adapter: RecyclerView.Adapter<*>? = null

    /** Whether a button of the button row has focus. */
    var buttonsFocused = false

    /** Where focus goes back to when the preference center is shown again: the buttons, or the group list. */
    var focusTarget: FocusTarget? = null

    /**
     * This is set in onCreateView. onResume and the down bridge read it, so both rely on the view
     * having been created first.
     */
    lateinit var buttonsContainer: ViewGroup

    var groups = JSONArray()
    var pcData: PcData? = null
    private var groupList: RecyclerView? = null
    /** The group whose row last had focus. */
    private var selectedPosition = 0
    private var groupDescription: TextView? = null

    fun setEventListener(listener: EventCallback?) {
        otEventListener = listener
    }

    fun setActionListener(listener: ActionListener) {
        otActionListener = listener
    }

    fun setOTPublishersHeadlessSDK(sdk: OTPublishersHeadlessSDK) {
        otSdk = sdk
    }

    fun setOTConfiguration(configuration: OTConfiguration?) {
        otConfiguration = configuration
    }

    fun setHasConsentText(hasConsentText: Boolean) {
        this.hasConsentText = hasConsentText
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ot_pc_tv, container, false)
        val context = requireActivity()
        pcData = PcDataLoader.loadPcData(context)
        // If there is no PcData, a default PcUiProperty is used so the screen still builds with
        // the fallback colours.
        val uiProperty = pcData?.pcUiProperty ?: PcUiProperty()
        groups = ConsentDataManager(context).getPcGroups()

        view.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, uiProperty.backgroundColor))
        val title = view.findViewById<TextView>(R.id.ot_tv_pc_navigation_layer_title)
        TextStyleHelper.setHtmlText(context, title, uiProperty.summaryTitle.text)
        title.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, uiProperty.summaryTitle.textColor))
        val description = view.findViewById<TextView>(R.id.ot_tv_pc_description)
        // The summary description keeps its layout visibility unless the flag is set and there is
        // text to show.
        if (hasConsentText && !uiProperty.summaryDescription.text.isNullOrEmpty()) {
            TextStyleHelper.setHtmlText(context, description, uiProperty.summaryDescription.text)
            description.setTextColor(ColorParser.parseColorOrDefault(Color.DKGRAY, uiProperty.summaryDescription.textColor))
            description.visibility = View.VISIBLE
        }
        groupDescription = view.findViewById<TextView>(R.id.ot_tv_pc_group_desc).apply {
            setTextColor(ColorParser.parseColorOrDefault(Color.DKGRAY, uiProperty.summaryDescription.textColor))
        }

        val back = view.findViewById<ImageButton>(R.id.ot_pc_tv_back)
        back.contentDescription = uiProperty.closeButton.imageProperty.voiceOverText
        back.setOnClickListener { otActionListener?.onButtonAction(23) }
        back.setOnFocusChangeListener { _, hasFocus ->
            KeyEventHelper.applyBackButtonFocusStyle(hasFocus, uiProperty.menuProperty, back, uiProperty.summaryTitle.textColor ?: "#696969")
        }

        buttonsContainer = view.findViewById(R.id.ot_tv_pc_buttons)
        bindButton(view, R.id.tv_btn_pc_confirm, uiProperty.confirmMyChoiceButton, 14)
        bindButton(view, R.id.tv_btn_pc_accept, uiProperty.acceptAllButton, 21)
        bindButton(view, R.id.tv_btn_pc_reject, uiProperty.rejectAllButton, 22)
        // The vendor-list link has no button style of its own, so it is drawn as a button in the
        // Confirm button's colours.
        val vendorListButton = ButtonProperty().apply {
            text = uiProperty.vendorListLink.computeLabel()
            textColor = uiProperty.confirmMyChoiceButton.textColor
            backgroundColor = uiProperty.confirmMyChoiceButton.backgroundColor
            focusColor = uiProperty.confirmMyChoiceButton.focusColor
            focusTextColor = uiProperty.confirmMyChoiceButton.focusTextColor
        }
        bindButton(view, R.id.tv_btn_pc_vendor_list, vendorListButton, 17)

        // Right from a group opens it, focus going back to its row; down from the last group goes to the buttons
        view.findViewById<View>(R.id.accessibility_focus_bridge_right).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // onGroupFocused ignores the call while a detail is already added, so reaching
                // this bridge again does not stack details.
                onGroupFocused(selectedPosition)
                groupList?.findViewHolderForAdapterPosition(selectedPosition)?.itemView?.requestFocus()
            }
        }
        view.findViewById<View>(R.id.accessibility_focus_bridge_down).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) TvButtonsHelper.focusFirstButton(buttonsContainer)
        }
        TvButtonsHelper.focusBridgesOnlyByRoute(view, R.id.accessibility_focus_bridge_right, R.id.accessibility_focus_bridge_down)

        val listAdapter = GroupListAdapter(context, groups, this, uiProperty, true, true)
        adapter = listAdapter
        groupList = view.findViewById<RecyclerView>(R.id.ot_tv_pc_group_list).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = listAdapter
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // When coming back, focus returns to the first button if a button last had it, and
        // otherwise to the list.
        if (focusTarget == FocusTarget.BUTTONS) {
            TvButtonsHelper.focusFirstButton(buttonsContainer)
        } else {
            // This is posted so the rows exist first. getChildAt(0) is the first attached row,
            // which after a scroll may not be group 0. With no groups, nothing takes focus.
            groupList?.post { groupList?.getChildAt(0)?.requestFocus() }
        }
    }

    private fun bindButton(root: View, id: Int, property: ButtonProperty, action: Int) {
        val button = root.findViewById<Button>(id)
        KeyEventHelper.applyButtonStyle(property, button)
        button.setOnClickListener { otActionListener?.onButtonAction(action) }
        button.setOnFocusChangeListener { _, hasFocus ->
            buttonsFocused = hasFocus
            if (hasFocus) focusTarget = FocusTarget.BUTTONS
            KeyEventHelper.applyButtonFocusStyle(hasFocus, button, property)
        }
    }

    /** Takes the focus off the view holding it, before it is moved elsewhere (e.g. from the list to the buttons). */
    fun resetFocus() {
        view?.findFocus()?.clearFocus()
    }

    /** A group row got focus: its description is shown beside the list. */
    fun onGroupSelected(position: Int, group: JSONObject) {
        // Reaching a group drops the buttons as the focus target, so onResume returns to the list.
        focusTarget = null
        selectedPosition = position
        // Without a context or a description view, nothing is shown. A group with no
        // groupDescription key shows an empty string.
        context?.let { TextStyleHelper.setHtmlText(it, groupDescription ?: return, group.optString("groupDescription")) }
    }

    /** The group at [position] was chosen: its purpose detail opens beside the list. */
    fun onGroupFocused(position: Int) {
        // An out-of-range position, or an entry that is not an object, opens nothing.
        val group = groups.optJSONObject(position) ?: return
        // Only one detail can be open at a time. While one with this tag is added, further
        // requests are ignored.
        if (childFragmentManager.findFragmentByTag("OT_PURPOSE_DETAIL")?.isAdded == true) return
        TvPurposeDetailFragment().apply {
            groupData = group
            otSdk?.let { setSdk(it) }
            // The group's own PcData is used when the loader yields one; otherwise the preference
            // center's PcData is used.
            this@PreferenceCenterFragment.pcData?.let { setPcData(PcDataLoader.loadPcDataForGroup(this@PreferenceCenterFragment.requireContext(), group, it) ?: it) }
        }.show(childFragmentManager, "OT_PURPOSE_DETAIL")
    }
}
