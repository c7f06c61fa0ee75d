/*
 * Runs the phone vendor list sheet on top of VendorListViewModel. Clicks, search text and tab
 * changes go to the view model, which reads the vendors again from the SDK and posts them.
 * Observer classes built with this fragment then feed the posted lists, consents and texts into
 * the views and the three VendorAdapter instances. The SDK must be set before onCreate, and
 * onViewCreated passes it to the view model before the first load. Row switches call back into
 * onVendorToggled. Closing the sheet reports 1 or 3 to filterActionListener. The binding exists
 * only from onCreateView to onDestroyView.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.FilterActionListener
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.VendorListData
import com.lansano.otpublishers.headless.cmp.ui.helper.EventHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.cmp.ui.mobile.viewmodel.VendorListViewModel
import com.lansano.otpublishers.headless.databinding.FragmentOtVendorsListBinding

/**
 * The phone vendor list: the IAB, Google and general vendors in tabs, each with its consent switch,
 * a search field narrowing them by name, a switch for all vendors of the tab, the purpose filter and
 * Confirm, which saves the consent. The preference center opens it and hears back through
 * [filterActionListener]: 1 after Confirm (the preference center closes too), 3 when it is closed
 * unsaved (the preference center makes a fresh one).
 */
class VendorListFragment : BottomSheetDialogFragment(), VendorFilterFragment.FilterListener {

    /**
     * The opener sets this, and it is not saved. onViewCreated passes it to the view model and
     * showFilter passes it to the filter sheet.
     */
    var headlessSdk: OTPublishersHeadlessSDK? = null
    var filterActionListener: FilterActionListener? = null
    var otConfiguration: OTConfiguration? = null
    var eventListener: EventCallback? = null

    val textStyleHelper = TextStyleHelper()
    /**
     * ViewModelProvider(this) scopes the view model to this fragment, so a recreated view gets
     * back the same tab, filters and search text. The value is first read in onViewCreated.
     */
    val viewModel: Lazy<VendorListViewModel> = lazy { ViewModelProvider(this)[VendorListViewModel::class.java] }

    /**
     * There is one adapter per tab, and only one at a time is set on the shared RecyclerView
     * through adapterFor. Each adapter keeps its own list and style across tab switches.
     */
    val iabVendorAdapter = VendorAdapter(this)
    val googleVendorAdapter = VendorAdapter(this)
    val generalVendorAdapter = VendorAdapter(this)

    private var viewBinding: FragmentOtVendorsListBinding? = null

    /**
     * Throws before onCreateView and after onDestroyView. Callers run only while the view exists,
     * for example through observers tied to viewLifecycleOwner.
     */
    fun binding(): FragmentOtVendorsListBinding = viewBinding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK is set by the opener and not saved: a sheet restored without it closes.
        if (headlessSdk == null) {
            dismiss()
        }
        // This sets the dialog style, so it has to run in onCreate, before onCreateDialog builds
        // the dialog.
        MobileDataUtils.setupFragment(this, activity, "OT_VENDOR_LIST")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            // The sheet's views exist only once the dialog is shown, so setupDialog can find the
            // bottom-sheet frame only from here.
            setOnShowListener { dialogInterface ->
                val sheet = dialogInterface as BottomSheetDialog
                MobileDataUtils.setupDialog(context, sheet)
                // The sheet is not cancelable, so the back key and outside touches never close it
                // silently. Back goes through the key listener to closeUnsaved, which reports 3.
                sheet.setCancelable(false)
                sheet.setCanceledOnTouchOutside(false)
                sheet.setOnKeyListener { _, keyCode, event ->
                    if (MobileDataUtils.isBackKeyEvent(keyCode, event)) closeUnsaved()
                    // isBackKeyEvent matches only the key release, so closeUnsaved runs once per
                    // press. Returning false leaves the event unconsumed.
                    false
                }
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentOtVendorsListBinding.inflate(inflater, container, false)
        viewBinding = binding
        MobileDataUtils.initView("VendorsList", context, binding.root)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vm = viewModel.value
        // Must come before any load, because the view model reads every list through this SDK and
        // gets nothing while it is null.
        vm.headlessSdk = headlessSdk
        // Opened from the preference center's link, the list starts unfiltered.
        if (arguments?.getBoolean("IS_FILTERED_VENDOR_LIST") != true) {
            // A missing argument counts as unfiltered. This also clears filters that a surviving
            // view model kept. applyFilters already loads the lists before the observers below are
            // registered, and they receive the latest values once they are.
            vm.applyFilters(emptyMap())
        }

        val content = binding().content
        // After the view is recreated, the view model's selectedType brings back the adapter of
        // the tab that was shown.
        content.vendorsRecyclerView.adapter = adapterFor(vm.selectedType)
        content.backFromVendorList.setOnClickListener { closeUnsaved() }
        content.filterVendors.setOnClickListener { showFilter() }
        content.vendorsConfirmChoicesBtn.setOnClickListener { confirm() }
        // The click has already flipped the switch, so isChecked is the new state. It is applied
        // to every vendor in consentMap, meaning the shown tab as filtered and searched, and the
        // reload then posts allConsented again.
        content.consentSwitch.setOnClickListener { vm.updateAllConsent((it as CompoundButton).isChecked) }
        // Each edit reloads the lists. Empty text lists every vendor.
        content.searchVendors.doAfterTextChanged { vm.search(it.toString()) }
        setupTabs()

        // The observers are tied to viewLifecycleOwner, so they stop at onDestroyView before the
        // binding is cleared.
        vm.iabVendors.observe(viewLifecycleOwner, Observer(IabVendorListHandler(this)))
        vm.googleVendors.observe(viewLifecycleOwner, Observer(GoogleVendorListHandler(this)))
        vm.generalVendors.observe(viewLifecycleOwner, Observer(GeneralVendorListHandler(this)))
        vm.consentMap.observe(viewLifecycleOwner, Observer(ConsentMapEnabledHandler(vm, this)))
        vm.consentMap.observe(viewLifecycleOwner, Observer(ConsentMapDisabledHandler(vm, this)))
        vm.allConsented.observe(viewLifecycleOwner, Observer(SwitchCheckedHandler(this)))
        vm.vendorListData.observe(viewLifecycleOwner, Observer(ConfigUpdateHandler(this)))
        // Loads the texts and styles before the vendor lists. The display mode comes from the
        // context and otConfiguration.
        vm.loadVendorListData(TextStyleHelper.getDisplayMode(context, otConfiguration))
        vm.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped to avoid holding destroyed
        // views.
        viewBinding = null
    }

    /** One tab per list that has vendors; choosing one shows its vendors. */
    private fun setupTabs() {
        val vm = viewModel.value
        val tabLayout = binding().content.tabLayout
        // Only list types with vendors get a tab. The tag holds the type, and the uppercase type
        // is the title until applyTabs replaces it. If the selected type has no vendors, no tab
        // starts selected and the list shows that type's adapter.
        vm.availableTypes().forEach { type ->
            tabLayout.addTab(tabLayout.newTab().setText(type.uppercase()).setTag(type), type == vm.selectedType)
        }
        // The listener is added after the tabs, so the initial selection does not fire
        // onTabSelected. That is why onViewCreated sets the adapter itself.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val type = tab.tag as String
                binding().content.vendorsRecyclerView.adapter = adapterFor(type)
                // The view model applies no purpose filter to Google vendors, so the filter icon
                // is hidden on that tab.
                binding().content.filterVendors.visibility = if (type == "google") View.GONE else View.VISIBLE
                // Reloads the lists, so consentMap and allConsented now describe the new tab.
                vm.selectType(type)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /** The screen's background, back and filter icons, the search field and the all-vendors switch's label. */
    fun applyUiProperties(data: VendorListData) {
        val property = data.vendorListProperty
        val content = binding().content
        // White is the fallback passed to the parser for the background colour.
        content.root.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, property.backgroundColor))
        property.backButtonColor?.let { TextStyleHelper.tintImage(content.backFromVendorList, it) }
        content.backFromVendorList.contentDescription = property.backButton.voiceOverText
        content.filterVendors.visibility = property.filterIcon.visibility
        content.filterVendors.contentDescription = property.filterVendorListTitle
        content.consentSwitch.text = property.allowAllConsentProperty.text
        TextStyleHelper.applySearchBar(content.searchVendors, content.vendorsNoResults, property.searchBar)
    }

    /** The Confirm My Choices button's text and colours. */
    fun applyButtons(data: VendorListData) {
        val button = data.vendorListProperty.savePreferencesButton
        val confirm = binding().content.vendorsConfirmChoicesBtn
        confirm.text = button.text
        // With no text colour, the button keeps the layout's colour. Black is only the parser's
        // fallback.
        if (!button.textColor.isNullOrEmpty()) confirm.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, button.textColor))
        TextStyleHelper.applyButtonStyle(context, confirm, button, button.backgroundColor, button.borderColor)
    }

    /** The tabs' titles from the data and the selected tab's indicator in the filter colour. */
    fun applyTabs(data: VendorListData) {
        val property = data.vendorListProperty
        // Keys match the tab tags set in setupTabs.
        val titles = mapOf(
            "iab" to property.iabVendorsTitle,
            "google" to property.googleVendorsTitle,
            "general" to property.generalVendorsTitle
        )
        val tabs = binding().content.tabLayout
        for (i in 0 until tabs.tabCount) {
            val tab = tabs.getTabAt(i) ?: continue
            // A missing or empty title keeps the tab's current text. For example, an empty
            // generalVendorsTitle leaves "GENERAL".
            titles[tab.tag]?.takeIf { it.isNotEmpty() }?.let { tab.text = it }
        }
        if (!property.filterOnColor.isNullOrEmpty()) {
            tabs.setSelectedTabIndicatorColor(ColorParser.parseColorOrDefault(Color.GRAY, property.filterOnColor))
        }
    }

    /** The switches' thumb colours (consent given / withheld) and the vendor names' colour. */
    fun applyStyles(data: VendorListData) {
        val property = data.vendorListProperty
        // A ColorStateList uses the first state set that matches. Checked switches get the active
        // colour, and the empty set matches any other state and gives the inactive colour. With
        // the empty set first, every switch would show the inactive colour.
        val thumbs = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(
                ColorParser.parseColorOrDefault(Color.GRAY, property.toggleActiveColor),
                ColorParser.parseColorOrDefault(Color.LTGRAY, property.toggleInactiveColor)
            )
        )
        (binding().content.consentSwitch as? SwitchCompat)?.thumbTintList = thumbs
        listOf(iabVendorAdapter, googleVendorAdapter, generalVendorAdapter).forEach {
            // All three adapters are styled, not just the shown one, so switching tabs keeps the
            // colours.
            it.setStyle(thumbs, property.vendorTextColor)
        }
    }

    /** Keeps the footer's Confirm button above the navigation bar. */
    fun applyFooter(data: VendorListData) {
        TextStyleHelper.adjustFooterPadding(binding().content.footerLayout, requireContext())
    }

    /**
     * Shows or hides the consent switches of the shown tab's vendors as the view model allows, and the
     * no-results text when a search leaves the tab without vendors.
     */
    fun applyConsentMap(consents: Map<String, DecisionVendor>) {
        val enabled = viewModel.value.isConsentMapEnabled()
        // Only the shown tab's adapter is updated. The other adapters keep their last setting
        // until they are shown and a new consentMap is posted.
        adapterFor(viewModel.value.selectedType).setTogglesShown(enabled)
        // The all-vendors switch is also hidden when the tab lists nothing, for example when a
        // search matches no vendor.
        binding().content.consentSwitch.visibility = if (enabled && consents.isNotEmpty()) View.VISIBLE else View.GONE
        binding().content.vendorsNoResults.visibility =
            if (consents.isEmpty() && viewModel.value.searchText.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Any other value, "iab" included, falls back to the IAB adapter.
     */
    private fun adapterFor(type: String): VendorAdapter = when (type) {
        "google" -> googleVendorAdapter
        "general" -> generalVendorAdapter
        else -> iabVendorAdapter
    }

    internal fun onVendorToggled(vendor: DecisionVendor, consent: Boolean) {
        // The view model stages the choice in the SDK and reloads, so the row and the all-vendors
        // switch reflect the new state.
        viewModel.value.updateVendorConsent(vendor.type, vendor.id, consent)
        EventHelper.sendEvent(
            ConsentEvent(15).apply {
                itemId = vendor.id
                consentStatus = if (consent) 1 else 0
            },
            eventListener
        )
    }

    private fun showFilter() {
        val vm = viewModel.value
        val filter = VendorFilterFragment().also {
            it.sdk = headlessSdk
            it.listener = this
            // The same map goes in as both the saved and the current filters. The sheet reports
            // back through onFiltersApplied because its listener is this fragment.
            it.savedFilters = vm.filters
            it.currentFilters = vm.filters
            // The general group type is passed only on the general tab; any other tab passes null.
            it.groupType = if (vm.selectedType == "general") "general" else null
            it.otConfiguration = otConfiguration
        }
        MobileDataUtils.showFragment(requireActivity(), filter, "OT_VENDOR_FILTER")
    }

    override fun onFiltersApplied(filters: Map<String, String>) {
        // Reloads all three lists. IAB vendors are narrowed by purpose, general vendors by linked
        // groups, and Google vendors are not narrowed.
        viewModel.value.applyFilters(filters)
    }

    /** Saves the consent with the vendors' choices and closes the vendor list and the preference center. */
    private fun confirm() {
        // With no SDK nothing is saved, but the sheet still closes and 1 is still reported.
        headlessSdk?.saveConsent("VendorList - Confirm")
        EventHelper.sendEvent(ConsentEvent(17).apply { eventAction = "VendorList - Confirm" }, eventListener)
        dismiss()
        // Reported after dismiss, so the listener acts once this sheet is already closing.
        filterActionListener?.onActionPerformed(1)
    }

    /** Closes the vendor list; its choices stay staged for the preference center's own save. */
    private fun closeUnsaved() {
        dismiss()
        filterActionListener?.onActionPerformed(3)
    }

    /** The vendors of one list, each with its consent switch. */
    class VendorAdapter internal constructor(private val fragment: VendorListFragment) :
        ListAdapter<DecisionVendor, VendorAdapter.Holder>(DIFF) {

        /**
         * Starts true, so switches are shown until applyConsentMap decides otherwise.
         */
        private var togglesShown = true
        private var thumbColors: ColorStateList? = null
        private var nameColor: String? = null

        /** The rows' switch thumb colours and name colour (none keeps the layout's). */
        fun setStyle(thumbs: ColorStateList, textColor: String?) {
            thumbColors = thumbs
            nameColor = textColor
            // Rebinds every row so existing rows pick up the colours. With no items, nothing
            // happens.
            notifyItemRangeChanged(0, itemCount)
        }

        fun setTogglesShown(shown: Boolean) {
            // Skipping an unchanged value avoids rebinding every row each time consentMap is
            // posted.
            if (togglesShown == shown) return
            togglesShown = shown
            notifyItemRangeChanged(0, itemCount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.ot_vendors_list_item, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val vendor = getItem(position)
            holder.name.text = vendor.name
            holder.consent.visibility = if (togglesShown) View.VISIBLE else View.GONE
            // Only status 1 counts as consent. A missing status arrives as -1 and, like 0, leaves
            // the switch off.
            holder.consent.isChecked = vendor.consent == 1
            holder.consent.contentDescription = vendor.name
            // Holders are reused for other vendors, so the listener is set on each bind. isChecked
            // is read after the click has flipped it.
            holder.consent.setOnClickListener { fragment.onVendorToggled(vendor, holder.consent.isChecked) }
            // Until setStyle runs, rows keep the layout's thumb colours.
            thumbColors?.let { holder.consent.thumbTintList = it }
            nameColor?.takeIf { it.isNotEmpty() }?.let { holder.name.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, it)) }
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.vendor_name)
            val consent: SwitchCompat = view.findViewById(R.id.vendor_consent_switch)
        }

        private companion object {
            val DIFF = object : DiffUtil.ItemCallback<DecisionVendor>() {
                // A row is identified by its id together with its list type.
                override fun areItemsTheSame(oldItem: DecisionVendor, newItem: DecisionVendor) =
                    oldItem.id == newItem.id && oldItem.type == newItem.type

                // Compares with DecisionVendor's equals. When that reports a change, the row is
                // rebound.
                override fun areContentsTheSame(oldItem: DecisionVendor, newItem: DecisionVendor) = oldItem == newItem
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(eventListener: EventCallback?, otConfiguration: OTConfiguration?): VendorListFragment =
            VendorListFragment().also {
                it.eventListener = eventListener
                it.otConfiguration = otConfiguration
            }
    }
}
