/*
 * Shows one vendor's details on a TV screen: its name, a privacy-notice button that opens a QR
 * code sheet, and a consent card whose checkbox writes the vendor's consent through the SDK. The
 * host sets vendorDetails, sdk, the listeners, isSecondaryLayout and nextFocusUpId before the view
 * is built. onCreateView parses the vendor UI model, bindViews wires views, listeners and focus
 * targets, and populateViews fills in text, colors and the checkbox state. Key presses on the card
 * and button go to onKey, which toggles the checkbox, opens the QR sheet or forwards navigation to
 * navigationListener. Focus changes recolor the card through applyColors, using the companion's
 * sharedUiProperties, which every instance shares.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.Fragment

import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Internal.ThemeUtils
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.PcDataParser
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.ConsentLinks
import com.lansano.otpublishers.headless.cmp.ui.helper.AccessibilityViewHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.TvButtonsHelper
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ButtonProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorDetailUiProperty

import org.json.JSONObject

class VendorDetailsTvFragment : Fragment(),
    View.OnKeyListener,
    View.OnFocusChangeListener {
    /**
     * Context captured in onCreate
     */
    var fragmentContext: Context?= null
    /**
     * Consent changes go through this SDK; while it is null, handleConsentChange skips the update.
     */
    var sdk: OTPublishersHeadlessSDK ?= null
    /**
     * vendor details JSON from vendor List
     */
    var vendorDetails: JSONObject? = null
    /**
     * Navigation listener
     */
    var navigationListener: VendorListFragment?= null

    /**
     * Receives consent UI events; when null, handleConsentChange logs an error instead.
     */
    var eventListener: EventCallback?= null
    /**
     * Shared flag: populateViews clears it so the checked state set from data sends no UI event,
     * and onKey sets it before a user toggle.
     */
    var sendUiEvents = true

    /**
     * Resolved in populateViews from the vendor UI background, and reapplied to the consent card
     * when it loses focus.
     */
    var backgroundColor: String?= null

    /**
     * Filled by bindViews and cleared in onDestroyView, so a rebuilt view does not add its views
     * on top of the old ones.
     */
    val focusableViews = ArrayList<View>()

    /**
     * These views are assigned only in bindViews, which runs only when fragmentContext is
     * non-null.
     */
    lateinit var vendorNameView: TextView
    lateinit var policyUrlView: Button
    lateinit var consentToggleLabel: TextView
    lateinit var vendorDetailLayout: RelativeLayout
    lateinit var consentCard: LinearLayout
    lateinit var consentCheckbox: CheckBox
    lateinit var nestedScrollView: ScrollView

    var vendorUiProperty: VendorDetailUiProperty?= null
    /**
     * Parsed in onCreateView; it supplies the policy link text and vendorUiProperty.
     */
    var vendorDataModel: ConsentLinks? = null
    var isSecondaryLayout = false  // VD navigation layout
    var nextFocusUpId = View.NO_ID  // To set consent card up focus to next usable view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured once here; when it is null, onCreateView inflates the layout without binding or
        // filling it.
        fragmentContext = context
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        fragmentContext?.let { viewContext ->
            val layoutID = R.layout.ot_vendor_details_tv_fragment

            // Wraps the context in the AppCompat light theme only when ThemeUtils requires it, so
            // the layout's widgets inflate under that theme.
            val newInflater =
                if (ThemeUtils.shouldUseAppCompatTheme(viewContext)) {
                    val wrapper = ContextThemeWrapper(viewContext, R.style.Theme_AppCompat_Light_NoActionBar)
                    inflater.cloneInContext(wrapper)
                }
                else {
                    inflater
                }

            val view = newInflater.inflate(layoutID, container, false)

            vendorDataModel =
                PcDataParser(22, viewContext)
                    .parseVendorDetailData()

            // Supplies the consent title and background color that populateViews reads.
            vendorUiProperty = vendorDataModel?.vendorDetail

            // bindViews must run first: populateViews writes to the views it assigns, and the
            // checkbox listener must exist before its state is set.
            bindViews(view)
            populateViews()

            // A vendor object flagged with IS_EMPTY_OBJECT or with no keys hides the whole details
            // layout after it has been filled; a null vendorDetails skips this check.
            vendorDetails?.takeIf {
                it.has("IS_EMPTY_OBJECT") || it.length() == 0
            }?.apply {
                OTLogger.log("TV", Log.DEBUG, "vendorDetails is empty")
                view.findViewById<View>(R.id.vd_linearLyt_tv).visibility = View.GONE
            }

            return view
        }

        return inflater.inflate(R.layout.ot_vendor_details_tv_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        KeyEventHelper.setupKeyNavigation(view, fragmentContext)

        // Guards the path where onCreateView inflated without binding any views.
        if (this::vendorDetailLayout.isInitialized) {
            // The secondary layout gets no end margin; otherwise the margin is the
            // ot_tv_margin_secondary dimension.
            val endMargin =
                if (isSecondaryLayout) 0 else resources.getDimensionPixelSize(R.dimen.ot_tv_margin_secondary)
            val modLayoutParams = (vendorDetailLayout.getLayoutParams() as? ViewGroup.MarginLayoutParams)
            modLayoutParams?.marginEnd = endMargin
            vendorDetailLayout.setLayoutParams(modLayoutParams)
        }

        fragmentContext?.let {
            val accessibilityManager = AccessibilityUtils.getAccessibilityManager(it)
            // Without an accessibility manager, the vendor name is made unfocusable and the
            // non-local return leaves onViewCreated, so the label link and delegates below are not
            // set.
            if (accessibilityManager == null) {
                AccessibilityUtils.setViewFocusable(vendorNameView, false)
                return
            }

            // Let focus move up to the privacy notice, unless the secondary layout gave the card an up target
            if (!isSecondaryLayout || nextFocusUpId == View.NO_ID) consentCard.nextFocusUpId = View.NO_ID

            AccessibilityUtils.setViewFocusable(vendorNameView, true)
        }
        // Links the label to the checkbox so accessibility services read the title with it.
        consentToggleLabel.labelFor = consentCheckbox.id
        // Both delegates get this fragment; only the button and the card receive one.
        policyUrlView.accessibilityDelegate = PolicyButtonAccessibilityDelegate(this)
        consentCard.accessibilityDelegate = ConsentCardAccessibilityDelegate(this)
   }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops views from the destroyed layout so the next bindViews starts from an empty list.
        focusableViews.clear()
    }

    /**
     * Key events on the card and button go through the card branch, then the privacy-notice
     * branch, then the global checks; only the privacy-notice branch and the back and right keys
     * consume the event.
     */
    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Consent Card event
        if (view.id == R.id.tv_vd_card_consent) {
            keyEvent.apply {

                when (KeyEventHelper.resolveKeyCode(keyCode, this)) {

                    // Setting sendUiEvents first means the flip triggers handleConsentChange with
                    // a UI event; this branch does not return, so the key continues into the
                    // global checks.
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        sendUiEvents = true
                        consentCheckbox.isChecked = !consentCheckbox.isChecked
                    }
                }
            }
        }

        // Privacy Notice event
        if (view.id == R.id.vendors_privacy_notice_tv) {
            keyEvent.let {

                when (KeyEventHelper.resolveKeyCode(keyCode, it)) {
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        // The sheet takes the policy URL from vendorDetails, the link text from
                        // the parsed model and the shared UI properties, and is shown in the child
                        // fragment manager.
                        QrCodeBottomSheet().apply {
                            this.arguments = Bundle().apply {
                                putString("OTTVQrCode", "QRCode")
                            }
                            policyUrl = this@VendorDetailsTvFragment.vendorDetails?.optString("policyUrl")
                            policyText = this@VendorDetailsTvFragment.vendorDataModel?.policyLinkText
                            QrCodeBottomSheet.sharedUiProperties = VendorDetailsTvFragment.sharedUiProperties
                            show(this@VendorDetailsTvFragment.childFragmentManager, "QRCode")
                        }
                        return true
                    }
                }
            }
        }

        // Global VD events
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
            navigationListener?.handleKeyNavigation(24)
            return true
        }

        keyEvent.let {
            when (KeyEventHelper.resolveKeyCode(keyCode, it)) {
                // The same forward as back, but the event is left unconsumed.
                24 -> {
                    navigationListener?.handleKeyNavigation(24)
                    return false
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // prepareForNavigation runs before the listener handles the right key.
                    navigationListener?.prepareForNavigation()
                    navigationListener?.handleKeyNavigation(KeyEvent.KEYCODE_DPAD_RIGHT)
                    return true
                }
            }
        }

        return false
    }

    /**
     * Focus goes to the consent card when it is visible, otherwise to the privacy button if it has
     * text, otherwise nowhere.
     */
    fun requestInitialFocus() {
        if (consentCard.visibility == View.VISIBLE) {
            consentCard.requestFocus()
        } else if (!StringUtils.isNullOrEmpty(policyUrlView.text.toString())){
            policyUrlView.requestFocus()
        }
    }

    /**
     * Picks the same target as requestInitialFocus, returns if there is none, then announces it
     * after a 1000 ms delay.
     */
    fun scheduleAccessibilityFocus() {
        val view =
            if (consentCard.visibility == View.VISIBLE) {
                consentCard
            } else if (!StringUtils.isNullOrEmpty(policyUrlView.text.toString())){
                policyUrlView
            } else {
                return
            }
        // Marks the target important for accessibility before the delayed focus, so it can be
        // announced.
        ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES)
        view.postDelayed({ requestFocusAndAnnounce(view) }, 1000)
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // The card borrows the confirm-my-choice button's focus colors; unfocused, it goes back to
        // the summary text color and the stored background.
        val buttonProp: ButtonProperty? = sharedUiProperties.confirmMyChoiceButton

        if (view.id == R.id.tv_vd_card_consent) {
            if (hasFocus) {
                val onFocusFgColor = buttonProp?.focusTextColor
                val onFocusBgColor = buttonProp?.focusColor
                applyColors(onFocusFgColor, onFocusBgColor)
            } else {
                val offFocusFgColor = sharedUiProperties.summaryDescription?.textColor
                applyColors(offFocusFgColor, backgroundColor)
            }
        }

        if (view.id == R.id.vendors_privacy_notice_tv) {
            KeyEventHelper.applyButtonFocusStyle(hasFocus, policyUrlView, buttonProp)
        }
    }

    /**
     * Collects the views in a fixed order, sets up accessibility focus redirects, attaches the
     * listeners, hides sections this screen does not use and sets vertical focus targets.
     */
    fun bindViews(view: View) {

        vendorNameView = view.findViewById(R.id.vendor_name_tv)
        focusableViews.add(vendorNameView)

        policyUrlView = view.findViewById(R.id.vendors_privacy_notice_tv)
        focusableViews.add(policyUrlView)

        vendorDetailLayout = view.findViewById(R.id.vd_linearLyt_tv)
        focusableViews.add(vendorDetailLayout)

        consentCard = view.findViewById(R.id.tv_vd_card_consent)
        focusableViews.add(consentCard)

        consentToggleLabel = view.findViewById(R.id.vd_consent_label_tv)
        focusableViews.add(consentToggleLabel)

        consentCheckbox = view.findViewById(R.id.tv_vd_consent_cb)
        focusableViews.add(consentCheckbox)

        nestedScrollView = view.findViewById(R.id.bg_main)
        focusableViews.add(nestedScrollView)

        fragmentContext?.let {
            // Only when the status check returns true, each collected view is redirected to the
            // footer button, or tv_btn_vl_confirm when the helper returns NO_ID; on the secondary
            // layout each view targets itself.
            if (AccessibilityUtils.logAccessibilityStatus(it)) {
                focusableViews.forEach { view ->

                    val vlFocusRedirect =
                        if (!isSecondaryLayout) {
                            TvButtonsHelper.getFooterButtonId().takeIf {
                                it != View.NO_ID } ?: R.id.tv_btn_vl_confirm
                        } else {
                            // VD Nav - each view focuses back to itself

                            view.id
                        }
                    AccessibilityViewHelper.setFocusRedirectTarget(view, vlFocusRedirect)
                }

                // Moving left from any collected view goes to vl_focus_redirector.
                focusableViews.forEach { view ->
                    /*
                     * Update vlFocusRedirector
                     */
                    AccessibilityViewHelper.setNextFocusLeft(view, R.id.vl_focus_redirector)
                }
            }
        }

        // Attach listener on checked state change
        consentCheckbox.setOnCheckedChangeListener { buttonView, isChecked ->
            handleConsentChange(buttonView, isChecked)
        }

        // This fragment is the key and focus listener only for the consent card and the privacy
        // button.
        consentCard.setOnKeyListener(this)
        consentCard.onFocusChangeListener = this

        policyUrlView.setOnKeyListener(this)
        policyUrlView.onFocusChangeListener = this

        // Hide sections not shown on this screen
        view.findViewById<View>(R.id.ot_vendors_privacy_li_notice_tv_layout).visibility = View.GONE
        // These sections stay hidden regardless of the vendor data.
        view.findViewById<View>(R.id.tv_vd_card_li).visibility = View.GONE
        view.findViewById<View>(R.id.vd_purpose_rv).visibility = View.GONE
        view.findViewById<View>(R.id.cookie_duration_RL).visibility = View.GONE

        // On the secondary layout, down from the privacy button goes to the footer button, with
        // the same NO_ID fallback; otherwise down keeps focus on the button itself.
        if (isSecondaryLayout) {
            // VD Nav moves focus down to the footer buttons
            val footerID =
                TvButtonsHelper.getFooterButtonId().takeIf {
                    it != View.NO_ID } ?: R.id.tv_btn_vl_confirm
            policyUrlView.nextFocusDownId = footerID
        } else {
            // VL Nav keeps focus on the PN button
            policyUrlView.nextFocusDownId = R.id.vendors_privacy_notice_tv
        }

        // On the secondary layout, move focus up from the consent card to the given view.
        if (isSecondaryLayout && nextFocusUpId != View.NO_ID) {
            // Only the secondary layout with a real nextFocusUpId sends focus up to that view;
            // otherwise up from the card stays on the card.
            consentCard.nextFocusUpId = nextFocusUpId
        } else {
            // Otherwise nextFocusUp defaults to itself
            consentCard.nextFocusUpId = R.id.tv_vd_card_consent
        }
    }

    /**
     * Fills text from vendorDetails and the parsed model, sets the checkbox from data without a UI
     * event, then applies colors.
     */
    fun populateViews() {
        nestedScrollView.isSmoothScrollingEnabled = true
        vendorNameView.text = vendorDetails?.optString("name")

        // On RTL, the vendor name is aligned to the view's start.
        if (RtlHelper.isRtlEnabled(requireContext())) {
            vendorNameView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }

        policyUrlView.text = vendorDataModel?.policyLinkText

        consentToggleLabel.text = vendorUiProperty?.consentTitleProperty?.text
        // The card is always made visible here, so requestInitialFocus picks the card after this
        // runs.
        consentCard.visibility = View.VISIBLE

        // Cleared before setting the checkbox; the listener still calls the SDK if the state
        // changes, but sends no UI event.
        sendUiEvents = false
        val status = vendorDetails!!.optInt("consentStatus")
        // optInt returns 0 for a missing key, so only a status of exactly 1 checks the box; 0 or 2
        // leave it unchecked.
        consentCheckbox.isChecked = status == 1

        // The resolved color is kept for restoring the card, while the raw value colors the layout
        // with transparent as the fallback.
        vendorUiProperty?.backgroundColor?.let { bgColor ->
            backgroundColor = KeyEventHelper.resolveBackgroundColor(bgColor)
            vendorDetailLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.TRANSPARENT, bgColor))
        }

        // Skipped when the color is empty; otherwise the name and button get it with gray as the
        // fallback, the card gets it with the stored background, and the button is styled as
        // unfocused.
        sharedUiProperties.summaryDescription.textColor?.takeIf {
            it.isNotEmpty()
        }?.apply {
            vendorNameView.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, this))
            policyUrlView.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, this))
            applyColors(this, backgroundColor)

            KeyEventHelper.applyButtonFocusStyle(
                false,
                policyUrlView,
                sharedUiProperties.confirmMyChoiceButton
            )    // update btn mode
        }
    }

    /**
     * Null or empty colors leave that part unchanged, so a null foreground with a set background
     * recolors only the card.
     */
    fun applyColors(fgColor: String?, bgColor: String?) {

        // Two states are defined, checked and default, but both get the same color, so the tint
        // does not change with the checked state.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())

        // Set foreground colors
        fgColor?.takeIf {
            it.isNotEmpty()
        }?.let {
            val fgcolors = intArrayOf(
                ColorParser.parseColorOrDefault(Color.GRAY, it),
                ColorParser.parseColorOrDefault(Color.GRAY, it)
            )

            consentCheckbox.let {
                CompoundButtonCompat.setButtonTintList(it, ColorStateList(states, fgcolors))
            }
            consentToggleLabel.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, it))
        }

        // Set background color
        bgColor?.takeIf {
            it.isNotEmpty()
        }?.let {
            consentCard.setBackgroundColor(ColorParser.parseColorOrDefault(Color.TRANSPARENT, it))
        }
    }

    /**
     * Called from the checkbox listener for both data-driven and user changes; only user changes,
     * marked by sendUiEvents, produce a UI event.
     */
    private fun handleConsentChange(button: CompoundButton?, isChecked: Boolean) {

        // The id is trimmed, so " 42 " becomes "42"; a missing or blank id returns before any SDK
        // call or event.
        val vendorId = vendorDetails?.optString("id")?.trim()

        if (vendorId.isNullOrEmpty()) {
            return
        }

        // Always written with the "iab" type and the new checked state.
        sdk?.updateVendorConsent("iab", vendorId, isChecked)
        if (sendUiEvents) {
            ConsentEvent(
                15
            ).apply {
                itemId = vendorId
                // The event carries 1 for checked and 0 for unchecked.
                consentStatus = if (isChecked) 1 else 0
                // With no listener, the event is dropped and an error is logged instead.
                eventListener?.onEvent(this) ?:
                OTLogger.log(
                    "OneTrust",
                    Log.ERROR,
                    "Error on sending UI events, listener set was found to be null.This could be because the activity has been recreated. \n Please set listener to get UI event callbacks."
                )
            }
        }
    }

    companion object {
        /**
         * Exposed as a static field; all instances and the QR sheet read this one object, so the
         * host must set it before views are filled.
         */
        @JvmField
        var sharedUiProperties: PcUiProperty = PcUiProperty()

        /**
         * Takes focus first, then sends both focus events so accessibility services announce the
         * view.
         */
        fun requestFocusAndAnnounce(view: View) {
            view.requestFocus()
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        }
    }
}
