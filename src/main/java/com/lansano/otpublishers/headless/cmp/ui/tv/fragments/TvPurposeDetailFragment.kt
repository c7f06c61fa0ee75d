/*
 * Shows the details of one purpose group in a dialog docked to the side of a TV screen, and lets
 * the user change that group's consent and legitimate interest with the D-pad. The caller sets
 * sdk, pcData and groupData before the view is created, because updateUi dereferences them (and
 * the parsed purposeData) with !!. updateUi decides which consent cards, links and texts are
 * visible from groupData and pcData. Key listeners send the select key to toggleOnConsent,
 * toggleOffConsent or the link openers, and these write through the SDK's update methods.
 * toggleState records what changed, and dismissWithResult reports it, with the stored consent and
 * LI, to the action listener's adapter listener before dismissing.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.cmp.ui.tv.adapters.SubgroupAdapter
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Helper.GroupConsentHelper
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Internal.ThemeUtils
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.AgeGateStore
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.PurposeParser
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PurposeData
import com.lansano.otpublishers.headless.cmp.ui.extensions.ViewExtensions
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.BackButtonHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.Objects

/**
 * TV detail panel for a purpose group: shows its description, consent and
 * legitimate interest toggles, partner/policy/SDK links and its subgroups.
 */
class TvPurposeDetailFragment : BottomSheetDialogFragment(), SubgroupAdapter.SubgroupListener,
    View.OnKeyListener, View.OnFocusChangeListener {

    @JvmField var categoryTitle: TextView? = null
    @JvmField var categoryDesc: TextView? = null
    @JvmField var subgroupListTitle: TextView? = null
    @JvmField var groupStatusOn: TextView? = null
    @JvmField var groupStatusOff: TextView? = null
    @JvmField var subgroupList: RecyclerView? = null
    /**
     * Cached in onCreate; the context-dependent steps in updateUi, setConsent and the select-key
     * handling are skipped while it is null.
     */
    @JvmField var context: Context? = null
    @JvmField var legalDescText: TextView? = null
    /**
     * Must be set through setSdk before the view is built; showStoredConsent, the LI listener and
     * dismissWithResult dereference it with !!.
     */
    @JvmField var sdk: OTPublishersHeadlessSDK? = null
    /**
     * JSON of the group shown; the code reads groupId, groupName, groupDescription,
     * descriptionLegal, vendorsLinkedInfo, children, parent, type, legIntStatus,
     * consentToggleStatus and isIabPurpose from it.
     */
    @JvmField var groupData: JSONObject? = null
    @JvmField var detailLayout: LinearLayout? = null
    /**
     * dismissWithResult reports through this listener's adapter listener; when it is null the
     * dialog still dismisses but nothing is reported.
     */
    @JvmField var actionListener: SubgroupAdapter.ActionListener? = null
    /**
     * Once set by markChildListReady, updateUi no longer builds a new SubgroupAdapter, so the
     * existing subgroup list keeps its adapter across refreshes.
     */
    @JvmField var childListReady = false
    @JvmField var subgroupAdapter: SubgroupAdapter? = null
    @JvmField var dividerView: View? = null
    @JvmField var cardOn: LinearLayout? = null
    @JvmField var cardOff: LinearLayout? = null
    @JvmField var alwaysActiveStatus: TextView? = null
    @JvmField var consentCheckBox: CheckBox? = null
    @JvmField var legIntCheckBox: CheckBox? = null
    @JvmField var consentOnCheckBox: CheckBox? = null
    @JvmField var consentOffCheckBox: CheckBox? = null
    @JvmField var backButton: ImageButton? = null
    // Which toggles were changed here; reported back to the listener on dismiss
    @JvmField var toggleState = 0
    @JvmField var toggleDisableHint: TextView? = null
    /**
     * Set by updateUi when the age gate blocks consent for this group or its parent; while true,
     * showStoredConsent leaves the consent checkboxes alone and the disable hint is shown.
     */
    @JvmField var childConsentPending = false
    /**
     * Checked against the age gate together with the group's own id; with the empty default only
     * the group's own id can block in practice, depending on AgeGateStore.
     */
    @JvmField var parentGroupId: String = ""
    @JvmField var partnersCard: LinearLayout? = null
    @JvmField var policyCard: LinearLayout? = null
    @JvmField var partnersButton: Button? = null
    @JvmField var policyButton: Button? = null
    @JvmField var sdkCard: LinearLayout? = null
    @JvmField var sdkButton: Button? = null
    /**
     * Resolved from pcUiProperty in updateUi and used as the detail layout background.
     */
    @JvmField var backgroundColor: String? = null
    /**
     * Background given to a card when it loses focus, so only the focused card shows the focused
     * background colour.
     */
    @JvmField val transparentColor: String = "#00FFFFFF"
    @JvmField var vendorCountText: TextView? = null
    @JvmField var partnersArrow: ImageView? = null
    @JvmField var policyArrow: ImageView? = null
    @JvmField var sdkArrow: ImageView? = null
    /**
     * Supplies labels, colours and the single/dual toggle mode; updateUi and onFocusChange
     * dereference its pcUiProperty with !!.
     */
    @JvmField var pcData: PcData? = null
    @JvmField var purposeData: PurposeData? = null
    // True when the panel uses a single consent checkbox instead of the on/off cards
    @JvmField var usesSingleToggle = true
    /**
     * Passed through to the SubgroupAdapter when the subgroup list is built.
     */
    @JvmField var allowChildToggle = false
    /**
     * Guards openVendorList against a second launch during the 500 ms after a launch; cleared by a
     * delayed post on the view.
     */
    @JvmField var vendorListLaunching = false
    /**
     * Same guard as vendorListLaunching, for openSdkList.
     */
    @JvmField var sdkListLaunching = false

    fun setAllowChildToggle(allow: Boolean) {
        allowChildToggle = allow
    }

    fun setSdk(sdk: OTPublishersHeadlessSDK) {
        this.sdk = sdk
    }

    fun setPcData(pcData: PcData) {
        this.pcData = pcData
    }

    fun setParentGroupId(parentGroupId: String) {
        this.parentGroupId = parentGroupId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before onCreateDialog builds the dialog, for it to
        // take effect.
        setStyle(STYLE_NORMAL, R.style.OTRightSlideSheetStyle)
        context = getContext()
    }

    /**
     * Runs each time the dialog starts, after the window exists, so the window layout set here
     * overrides the bottom-sheet defaults.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        val params = window.attributes
        // Docks the window to the start edge in RTL and the end edge otherwise, with a fixed width
        // from resources and full screen height.
        params.gravity = if (KeyEventHelper.isRtl) Gravity.START else Gravity.END
        params.width = resources.getDimensionPixelSize(R.dimen.ot_detail_dialog_width)
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = params
        KeyEventHelper.disableDialogWindowFocusDim(window)
        // Apply theme background color to the bottom sheet window
        val bgColor = pcData?.pcUiProperty?.backgroundColor
        // With no configured colour the window keeps its theme background; a colour that cannot be
        // parsed falls back to white.
        if (!bgColor.isNullOrEmpty()) {
            val res = ColorParser.parseColorOrDefault(
                Color.WHITE,
                KeyEventHelper.resolveColor(bgColor)
            )
            window.decorView.setBackgroundColor(res)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            activity?.let { MobileDataUtils.setupDialog(it, bottomSheetDialog) }
            // Because the sheet cannot be cancelled, BACK does not close it by itself; the key
            // listener below handles BACK so that dismissal always goes through dismissWithResult
            // and reports the result.
            bottomSheetDialog.setCancelable(false)
            bottomSheetDialog.setCanceledOnTouchOutside(false)
            groupData?.let { bottomSheetDialog.setTitle(it.optString("groupName")) }
        }
        // Only the ACTION_UP of BACK is acted on, so the matching DOWN event does not cause a
        // second dismissal.
        dialog.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                dismissWithResult()
                return@setOnKeyListener true
            }
            // The select key (D-pad centre) acts here. With an accessibility manager enabled it
            // activates whichever focused control is matched first.
            if (KeyEventHelper.resolveKeyCode(keyCode, keyEvent) == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Each of the three checks needs both focus and a non-null accessibility manager;
                // checks run in the order policy button, on card, off card, and the first match
                // consumes the key.
                context?.let { ctx ->
                    if (policyButton!!.hasFocus() &&
                        AccessibilityUtils.getAccessibilityManager(ctx) != null
                    ) {
                        openPolicyDetails()
                        return@setOnKeyListener true
                    }

                    if (cardOn!!.hasFocus() &&
                        AccessibilityUtils.getAccessibilityManager(ctx) != null
                    ) {
                        toggleOnConsent()
                        return@setOnKeyListener true
                    }

                    if (cardOff!!.hasFocus() &&
                        AccessibilityUtils.getAccessibilityManager(ctx) != null
                    ) {
                        toggleOffConsent()
                        return@setOnKeyListener true
                    }
                }

                // The partners button reacts to the select key whether or not accessibility is on.
                if (partnersButton!!.hasFocus()) {
                    openVendorList()
                    return@setOnKeyListener true
                }
            }
            // Returning false lets every other key reach the focused view's own listener, such as
            // onKey or the card handlers.
            return@setOnKeyListener false
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layoutId = R.layout.ot_pc_subgroupdetail_tv

        // Inflating through an AppCompat theme wrapper is required when ThemeUtils says so;
        // otherwise the given inflater is used unchanged.
        val inflaterToUse = if (ThemeUtils.shouldUseAppCompatTheme(context)) {
            val wrapper = ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_NoActionBar)
            inflater.cloneInContext(wrapper)
        } else {
            inflater
        }
        val view = inflaterToUse.inflate(layoutId, container, false)

        // bindViews must run before updateUi, because updateUi dereferences the bound views with
        // !!.
        bindViews(view)
        updateUi()

        // Uses the context cached in onCreate rather than the local requireContext value; if the
        // cache is null the accessibility setup is skipped.
        val accessibilityManager = this.context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val isAccessibilityEnabled = accessibilityManager?.isEnabled == true
        if (isAccessibilityEnabled) {
            ViewCompat.setAccessibilityHeading(categoryTitle!!, true)
            ViewCompat.setAccessibilityHeading(subgroupListTitle!!, true)
            // With accessibility on, the close button's voice-over text is required; a missing
            // value throws at the !!.
            backButton!!.contentDescription = pcData?.pcUiProperty?.closeButton?.imageProperty?.voiceOverText!!
            ViewCompat.setAccessibilityDelegate(cardOn!!, CardOnAccessibilityDelegate(this))
            cardOff!!.setAccessibilityDelegate(CardOffAccessibilityDelegate(this))
            policyButton!!.setAccessibilityDelegate(PolicyLinkAccessibilityDelegate(this))
            partnersButton!!.setAccessibilityDelegate(PartnersButtonAccessibilityDelegate(this))
            sdkButton!!.setAccessibilityDelegate(SdkListButtonAccessibilityDelegate(this))
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        KeyEventHelper.setupKeyNavigation(view, context)
        backButton?.let { BackButtonHelper.setup(it, R.id.tv_sub_grp_back) }
    }

    /**
     * Called by the subgroup adapter when another group's details are pushed into this panel.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onGroupDetailsChanged(groupDetails: JSONObject) {
        // The first call only stores the group, because the views may not exist yet;
        // onCreateView's updateUi renders it. Later calls refresh the already built views at once.
        val wasNotNull = groupData != null
        groupData = groupDetails
        // The cards then show the new group's own consent
        if (wasNotNull) {
            // updateUi sets visibility and enabled state first; showStoredConsent then checks the
            // boxes to match the new group.
            updateUi()
            showStoredConsent()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the checkboxes show the stored state again after a vendor, SDK
        // or policy panel closes.
        showStoredConsent()
    }

    /** Sets the cards' checkboxes from the group's stored consent and legitimate interest, staged changes included. */
    private fun showStoredConsent() {
        // A value of -1 means the group has no legitimate interest state; the card is then treated
        // as hidden and applyLegIntState leaves the LI box untouched.
        val legIntStatusLocal = sdk!!.getPurposeLegitInterestLocal(groupData!!.optString("groupId"))
        val showLegIntCard = if (legIntStatusLocal != -1) View.VISIBLE else View.GONE
        // In sdkMode both checkboxes come from applyLegIntState, and the single consent box is set
        // there whatever the toggle mode is.
        if (pcData?.sdkMode == true) {
            applyLegIntState(showLegIntCard, legIntStatusLocal)
        } else if (!childConsentPending) {
            // Only a stored value of 1 counts as consent; 0, any other value or a null SDK all
            // show the group as off, e.g. 0 in dual mode checks the off box and clears the on box.
            val currState = sdk?.getPurposeConsentLocal(groupData!!.optString("groupId"))
            val currentConsent = (currState != null && currState == 1)

            if (usesSingleToggle) {
                consentCheckBox?.isChecked = currentConsent
            } else {
                if (currentConsent) {
                    consentOnCheckBox?.isChecked = true
                    consentOffCheckBox?.isChecked = false
                } else {
                    consentOffCheckBox?.isChecked = true
                    consentOnCheckBox?.isChecked = false
                }
            }
        }
    }

    override fun onItemIndexChanged(index: Int) {
        // Not used in detail fragment
    }

    override fun onListRefresh() {
        // Not used in detail fragment
    }

    override fun onItemConsentChanged(state: Int, consent: Boolean, hasLegInt: Boolean) {
        // Not used in detail fragment
    }

    /**
     * Registered on the back button, legal description text and the partners, policy and SDK
     * buttons; the cards have their own handlers.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Dual mode: a select on the on or off card writes consent only when the target box is
        // enabled and not yet checked, so selecting an already active card does nothing.
        if (!usesSingleToggle) {
            if (v.id == R.id.tv_sg_card_on && KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (consentOnCheckBox!!.isEnabled && !consentOnCheckBox!!.isChecked) {
                    setConsent(true)
                    consentOnCheckBox!!.isChecked = true
                    consentOffCheckBox!!.isChecked = false
                    // 1 records a consent change for dismissWithResult.
                    toggleState = 1
                }
            } else if (v.id == R.id.tv_sg_card_off && KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (consentOffCheckBox!!.isEnabled && !consentOffCheckBox!!.isChecked) {
                    setConsent(false)
                    consentOnCheckBox!!.isChecked = false
                    consentOffCheckBox!!.isChecked = true
                    toggleState = 1
                }
            }
            // Accessibility: set accessibility delegates for the group status texts on key events
            ViewCompat.setAccessibilityDelegate(groupStatusOn!!, GroupStatusOnAccessibilityDelegate(this))
            ViewCompat.setAccessibilityDelegate(groupStatusOff!!, GroupStatusOffAccessibilityDelegate(this))
            groupStatusOn!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        } else {
            if (v.id == R.id.tv_sg_card_on && KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (consentCheckBox!!.isEnabled) {
                    // Single mode flips the consent box and writes the new value straight away,
                    // e.g. checked becomes unchecked and updatePurposeConsent receives false.
                    val newState = !consentCheckBox!!.isChecked
                    consentCheckBox!!.isChecked = newState
                    setConsent(newState)
                }
            } else if (v.id == R.id.tv_sg_card_off && KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (legIntCheckBox!!.isEnabled) {
                    // Only the checkbox is flipped here; its change listener from bindViews writes
                    // the LI value to the SDK.
                    legIntCheckBox!!.isChecked = !legIntCheckBox!!.isChecked
                }
            }
        }
        // The link buttons consume the select key; the toggle branches above do not return, so
        // checks go on to the ones below.
        if (v.id == R.id.list_of_partners_tv && KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
            openVendorList()
            return true
        }
        if (v.id == R.id.list_of_policy_link_tv && KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
            openPolicyDetails()
            return true
        }
        // The back button dismisses on the select key as well as on BACK, and reports the result either
        // way.
        if (v.id == R.id.tv_sub_grp_back && KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
            dismissWithResult()
        }
        // BACK on key up from any of these views dismisses and reports, but the event is not
        // consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            dismissWithResult()
        }
        if (v.id == R.id.list_of_sdks_sg_tv && KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
            openSdkList()
            return true
        }

        return false
    }

    /**
     * Colours follow focus: a focused card or button takes menuProperty's focused text and
     * background colours, an unfocused one goes back to the description colour on a transparent
     * background.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val tvTheme = pcData?.pcUiProperty!!
        // Fallback text colour used when the theme gives no section description colour.
        val defaultColor = "#696969"
        val descColor = if (tvTheme.sectionDescription.textColor?.isNotEmpty() == true) tvTheme.sectionDescription.textColor!! else defaultColor
        if (v.id == R.id.tv_sg_card_on) {
            if (hasFocus) {
                applyOnTheme(tvTheme.menuProperty.focusedTextColor!!, tvTheme.menuProperty.focusedBackgroundColor!!)
            } else {
                applyOnTheme(descColor, transparentColor)
            }
        }
        if (v.id == R.id.tv_sg_card_off) {
            if (hasFocus) {
                applyOffTheme(tvTheme.menuProperty.focusedTextColor!!, tvTheme.menuProperty.focusedBackgroundColor!!)
            } else {
                applyOffTheme(descColor, transparentColor)
            }
        }
        if (v.id == R.id.list_of_partners_tv) {
            KeyEventHelper.applyButtonFocusStyle(hasFocus, partnersButton, tvTheme.menuProperty)
        }
        if (v.id == R.id.list_of_policy_link_tv) {
            KeyEventHelper.applyButtonFocusStyle(hasFocus, policyButton, tvTheme.menuProperty)
        }
        if (v.id == R.id.list_of_sdks_sg_tv) {
            KeyEventHelper.applyButtonFocusStyle(hasFocus, sdkButton, tvTheme.menuProperty)
        }
        if (v.id == R.id.tv_sub_grp_back) {
            val descriptionColor = if (tvTheme.sectionDescription.textColor?.isNotEmpty() == true) tvTheme.sectionDescription.textColor!! else "#696969"
            KeyEventHelper.applyBackButtonFocusStyle(
                hasFocus,
                tvTheme.menuProperty,
                backButton!!,
                descriptionColor
            )
        }
    }

    /**
     * Order of preference: the on card, then the off card, then the description text; a card is
     * chosen only if it is visible and focusable.
     */
    override fun requestInitialFocus() {
        if (cardOn != null && cardOn!!.visibility == View.VISIBLE && cardOn!!.isFocusable) {
            cardOn!!.requestFocus()
            // Use accessibility-aware focus to ensure TalkBack focuses the card
            Handler().postDelayed({
                // Runs 100 ms after requestFocus, so accessibility focus is moved once the input
                // focus change has been handled.
                cardOn!!.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            }, 100)
        } else if (cardOff != null && cardOff!!.visibility == View.VISIBLE && cardOff!!.isFocusable) {
            cardOff!!.requestFocus()
            // Use accessibility-aware focus to ensure TalkBack focuses the card
            Handler().postDelayed({
                cardOff!!.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            }, 100)
        } else if (categoryDesc != null) {
            // If no cards are visible, focus on the category description
            categoryDesc!!.requestFocus()
            categoryDesc!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        }
    }

    /**
     * Finds every view and wires the listeners; must run once per inflated view, before updateUi.
     */
    fun bindViews(root: View) {
        categoryTitle = root.findViewById(R.id.tv_category_title)
        categoryDesc = root.findViewById(R.id.tv_category_desc)
        subgroupList = root.findViewById(R.id.tv_subgroup_list)
        subgroupListTitle = root.findViewById(R.id.subgroup_list_title)
        dividerView = root.findViewById(R.id.ot_grp_dtl_sg_div)
        detailLayout = root.findViewById(R.id.tv_grp_detail_lyt)
        cardOn = root.findViewById(R.id.tv_sg_card_on)
        cardOff = root.findViewById(R.id.tv_sg_card_off)
        consentOnCheckBox = root.findViewById(R.id.tv_consent_on_sg_cb)
        consentOffCheckBox = root.findViewById(R.id.tv_consent_off_sg_cb)

        groupStatusOn = root.findViewById(R.id.group_status_on_tv)
        groupStatusOff = root.findViewById(R.id.group_status_off_tv)
        legalDescText = root.findViewById(R.id.ot_iab_legal_desc_tv)
        alwaysActiveStatus = root.findViewById(R.id.always_active_status_iab)
        consentCheckBox = root.findViewById(R.id.tv_consent_cb)
        legIntCheckBox = root.findViewById(R.id.tv_li_cb)
        toggleDisableHint = root.findViewById(R.id.tv_toggle_disable_hint)
        backButton = root.findViewById(R.id.tv_sub_grp_back)
        vendorCountText = root.findViewById(R.id.sg_tv_vendor_count)
        // Uses a vertical linear layout for the subgroup rows; fixed size means item changes do
        // not make the list measure itself again.
        subgroupList!!.setHasFixedSize(true)
        subgroupList!!.layoutManager = LinearLayoutManager(activity)
        // Cards and buttons share onFocusChange, which tells them apart by view id.
        cardOn!!.onFocusChangeListener = this
        cardOff!!.onFocusChangeListener = this
        backButton!!.setOnKeyListener(this)
        legalDescText!!.setOnKeyListener(this)
        backButton!!.onFocusChangeListener = this
        sdkCard = root.findViewById(R.id.card_list_of_sdks_sg)
        sdkButton = root.findViewById(R.id.list_of_sdks_sg_tv)
        partnersArrow = root.findViewById(R.id.ot_list_of_partners_arrow)
        policyArrow = root.findViewById(R.id.ot_list_of_policy_arrow)
        sdkArrow = root.findViewById(R.id.ot_sdk_list_arrow)
        // A change of this checkbox away from the group's LI immediately writes LI for the group to
        // the SDK; showing the stored value (applyLegIntState) changes nothing.
        legIntCheckBox!!.setOnCheckedChangeListener { _, isChecked ->
            val groupId = groupData!!.optString("groupId")
            // Compares the new state with the stored LI, e.g. stored 1 and isChecked true returns
            // at once without writing; stored 1 and unchecked writes false.
            if (isChecked == (sdk!!.getPurposeLegitInterestLocal(groupId) == 1)) return@setOnCheckedChangeListener
            sdk!!.updatePurposeLegitInterest(groupId, isChecked)

            // A top-level group with children passes the new LI to every child; a child with a
            // parent and no children passes it to its parent; a group with both children and a
            // parent, or neither, changes only itself.
            if (groupData!!.has("children") && StringUtils.isNullOrEmpty(groupData!!.optString("parent"))) {
                updateSubgroupConsent(sdk!!, groupData!!, isChecked)
            } else if (!groupData!!.has("children") && !StringUtils.isNullOrEmpty(groupData!!.optString("parent"))) {
                setParentLegInt(groupData!!.optString("parent"), isChecked)
            }

            // The rows are redrawn to show the children's new state. Then toggleState records the
            // LI change: 0 or 2 become 2, 1 or 3 become 3, e.g. a consent change (1) followed by
            // an LI change gives 3.
            subgroupAdapter?.notifyDataSetChanged()

            // Record that legitimate interest was changed
            toggleState = if (toggleState != 0 && toggleState != 2) 3 else 2
        }
        partnersCard = root.findViewById(R.id.card_list_of_partners)
        partnersButton = root.findViewById(R.id.list_of_partners_tv)
        policyCard = root.findViewById(R.id.card_list_of_policy_link)
        policyButton = root.findViewById(R.id.list_of_policy_link_tv)
        partnersButton!!.setOnKeyListener(this)
        partnersButton!!.onFocusChangeListener = this
        policyButton!!.setOnKeyListener(this)
        policyButton!!.onFocusChangeListener = this
        sdkButton!!.setOnKeyListener(this)
        sdkButton!!.onFocusChangeListener = this
        // The cards use separate handlers, so onKey is never called for them. Their select key goes
        // to toggleOnConsent and toggleOffConsent.
        cardOn!!.setOnKeyListener { _, keyCode, event ->
            onCardOnKey(keyCode, event)
        }
        // Both card handlers consume only the select key; D-pad moves and BACK are not consumed,
        // so focus moves and the dialog's BACK handling still work.
        cardOff!!.setOnKeyListener { _, keyCode, event ->
            onCardOffKey(keyCode, event)
        }
        // A click on the back button dismisses through the same path as BACK, so the listener is
        // always told the result.
        backButton!!.setOnClickListener {
            // Handle back button click - dismiss this fragment and notify the listener
            dismissWithResult()
        }
    }

    /**
     * Returns true only for the select key, so other keys fall through to default focus
     * navigation.
     */
    private fun onCardOnKey(keyCode: Int, event: KeyEvent): Boolean {
        if (KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
            toggleOnConsent()
            return true
        }
        return false
    }

    private fun onCardOffKey(keyCode: Int, event: KeyEvent): Boolean {
        if (KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
            toggleOffConsent()
            return true
        }
        return false
    }

    /**
     * Handles the select key on the off card.
     */
    fun toggleOffConsent() {
        // In single mode the off card holds the legitimate interest box; flipping it fires the LI
        // listener, which writes to the SDK and sets toggleState, so nothing else is done here.
        if (usesSingleToggle) {
            val checkBox = legIntCheckBox
            if (checkBox != null && checkBox.isEnabled) {
                checkBox.isChecked = !checkBox.isChecked
            }
        } else {
            // In dual mode the off card writes consent false, and only when its box is enabled and
            // unchecked; the on box is cleared so exactly one of the pair stays checked.
            val checkBox = consentOffCheckBox
            if (checkBox != null && checkBox.isEnabled && !checkBox.isChecked) {
                setConsent(false)
                consentOnCheckBox?.isChecked = false
                checkBox.isChecked = true
                toggleState = 1
            }
        }
    }

    /**
     * Renders groupData into the bound views; it can run many times on the same views, so each
     * step first resets the visibility it controls and then shows what applies.
     */
    override fun updateUi() {
        // purposeData is dereferenced with !! below, so groupData must be set before this runs.
        purposeData = groupData?.let { PurposeParser.parsePurposeModel(it) }
        // Single mode applies when pcData has a single toggle or a non-empty single toggle label;
        // dual on/off cards are used otherwise.
        usesSingleToggle = pcData?.hasSingleToggle() == true ||
            pcData?.singleToggleLabel?.isNotEmpty() == true
        // With no cached context the title text is not set, and the same holds for the description
        // and vendor count text below.
        context?.let { ctx ->
            TextStyleHelper.setHtmlText(ctx, categoryTitle!!, groupData?.optString("groupName"))
            if (RtlHelper.isRtlEnabled(ctx)) {
                categoryTitle!!.textAlignment = TextView.TEXT_ALIGNMENT_VIEW_START
            }
        }
        groupStatusOn!!.text = pcData?.statusOnLabel
        groupStatusOff!!.text = pcData?.statusOffLabel
        legalDescText!!.visibility = View.GONE
        categoryDesc!!.visibility = View.GONE

        // An IAB custom purpose with a non-empty legal description shows the legal text; all other
        // groups show the group description, so exactly one of the two is visible.
        if (purposeData!!.isIabCustomPurpose && !StringUtils.isNullOrEmpty(groupData!!.optString("descriptionLegal"))) {
            legalDescText!!.visibility = View.VISIBLE
            context?.let { ctx ->
                TextStyleHelper.setHtmlText(ctx, legalDescText!!, groupData?.optString("descriptionLegal"))
                if (RtlHelper.isRtlEnabled(ctx)) {
                    legalDescText!!.textAlignment = TextView.TEXT_ALIGNMENT_VIEW_START
                }
            }
        } else {
            categoryDesc!!.visibility = View.VISIBLE
            context?.let { ctx ->
                TextStyleHelper.setHtmlText(ctx, categoryDesc!!, groupData?.optString("groupDescription"))
                if (RtlHelper.isRtlEnabled(ctx)) {
                    categoryDesc!!.textAlignment = TextView.TEXT_ALIGNMENT_VIEW_START
                }
            }
        }

        // The partner and policy cards start hidden and are shown only when the purpose qualifies
        // and the link text is not empty.
        partnersButton!!.text = pcData?.purposeTexts?.vendorLink?.linkText?.text
        policyButton!!.text = pcData?.illustrationsLink?.linkText?.text
        partnersCard!!.visibility = View.GONE
        policyCard!!.visibility = View.GONE
        if (purposeData!!.isIabCustomPurpose && pcData?.purposeTexts?.vendorLink?.linkText?.text?.isNotEmpty() == true) {
            partnersCard!!.visibility = View.VISIBLE
        }
        // Example: hasIabIllustrations true with an empty illustrations link text leaves the
        // policy card hidden at this point.
        if (purposeData!!.hasIabIllustrations && pcData?.illustrationsLink?.linkText?.text?.isNotEmpty() == true) {
            policyCard!!.visibility = View.VISIBLE
        }
        // Show the back button
        backButton!!.visibility = View.VISIBLE
        // The vendor count is shown only for a non-empty vendorsLinkedInfo, in the item title
        // colour; otherwise the line is hidden.
        try {
            val vendorInfo = groupData?.optString("vendorsLinkedInfo")
            if (!StringUtils.isNullOrEmpty(vendorInfo)) {
                context?.let { ctx ->
                    TextStyleHelper.setHtmlText(ctx, vendorCountText!!, vendorInfo)
                    if (RtlHelper.isRtlEnabled(ctx)) {
                        vendorCountText!!.textAlignment = TextView.TEXT_ALIGNMENT_VIEW_START
                    }
                }
                vendorCountText!!.visibility = View.VISIBLE
                vendorCountText!!.setTextColor(ColorParser.parseColor(pcData?.pcUiProperty?.itemTitle?.textColor))
            } else {
                vendorCountText!!.visibility = View.GONE
            }
        } catch (e: JSONException) {
            OTLogger.error("TVPCDetail", "json exception on vendor count calculation" + e.message)
        }

        // From here on pcUiProperty and its backgroundColor are required; a null value throws at
        // the !!.
        val uiProperties = pcData?.pcUiProperty!!
        backgroundColor = KeyEventHelper.resolveColor(uiProperties.backgroundColor!!)

        // The description colour, or its fallback, is shared by the title, hint, divider, subgroup
        // title, legal text, arrows and unfocused cards.
        val categoryDescColor = if (uiProperties.sectionDescription.textColor?.isNotEmpty() == true) uiProperties.sectionDescription.textColor!! else "#696969"
        categoryDesc!!.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, categoryDescColor))
        toggleDisableHint?.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, categoryDescColor))
        categoryTitle!!.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, categoryDescColor))
        detailLayout!!.setBackgroundColor(ColorParser.parseColor(backgroundColor))
        dividerView!!.setBackgroundColor(ColorParser.parseColorOrDefault(Color.GRAY, categoryDescColor))
        subgroupListTitle!!.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, categoryDescColor))
        legalDescText!!.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, categoryDescColor))

        // Puts every button and card into its unfocused style; onFocusChange later switches one at
        // a time when it gains focus.
        KeyEventHelper.applyButtonFocusStyle(false, partnersButton, uiProperties.menuProperty)
        KeyEventHelper.applyButtonFocusStyle(false, policyButton, uiProperties.menuProperty)
        KeyEventHelper.applyButtonFocusStyle(false, sdkButton, uiProperties.menuProperty)
        applyOnTheme(categoryDescColor, transparentColor)
        applyOffTheme(categoryDescColor, transparentColor)
        partnersArrow!!.drawable.setTint(ColorParser.parseColorOrDefault(Color.GRAY, categoryDescColor))
        sdkArrow!!.drawable.setTint(ColorParser.parseColorOrDefault(Color.GRAY, categoryDescColor))
        policyArrow!!.drawable.setTint(ColorParser.parseColorOrDefault(Color.GRAY, categoryDescColor))

        // Apply description color to back button
        val backDescColor = if (uiProperties.sectionDescription.textColor?.isNotEmpty() == true) uiProperties.sectionDescription.textColor!! else "#696969"
        KeyEventHelper.applyBackButtonFocusStyle(false, uiProperties.menuProperty, backButton!!, backDescColor)

        // Local non-null copy of the purpose parsed above; the branches below read it instead of
        // the nullable field.
        val purposeData = this.purposeData!!

        // Reset consent pending flag for this item
        childConsentPending = false

        // Default: hide both cards; the branches below re-enable the card(s) for this purpose.
        cardOn!!.visibility = View.GONE
        // childConsentPending is cleared just above, so an earlier group's age-gate result cannot
        // carry into this one.
        cardOff!!.visibility = View.GONE
        // A card for consent exists when the purpose is always active or has consent options.
        val hasConsentCard = purposeData.isAlwaysActive || purposeData.hasConsentOptions

        // Without a consent card, the on card is still shown, with its toggle disabled, when the
        // age gate blocks this group or its parent; otherwise it stays hidden.
        if (!hasConsentCard) {
            val ctx = context
            // True when the age gate blocks consent for this group or its parent
            val isBlocked = if (ctx != null) {
                // With no cached context the age gate is not checked and the group counts as not
                // blocked.
                val ageStore = AgeGateStore(ctx)
                !ageStore.isConsentAllowed(purposeData.groupId) || !ageStore.isConsentAllowed(parentGroupId)
            } else {
                false
            }

            childConsentPending = isBlocked
            if (childConsentPending) {
                cardOn!!.visibility = View.VISIBLE
                consentCheckBox?.let { ViewExtensions.disableToggle(it, false) }
            } else {
                consentCheckBox?.let { ViewExtensions.enableToggle(it) }
            }
        } else {
            // With a consent card the on card is shown and its single checkbox enabled.
            cardOn!!.visibility = View.VISIBLE
            consentCheckBox?.let { ViewExtensions.enableToggle(it) }
        }
        // For IAB custom purposes each card's visibility also follows its own option: consent
        // options show the on card, LI options the off card.
        if (purposeData.isIabCustomPurpose) {
            if (purposeData.hasConsentOptions) {
                cardOn!!.visibility = View.VISIBLE
            }
            if (purposeData.hasLegIntOptions) {
                cardOff!!.visibility = View.VISIBLE
            }
        }
        if (purposeData.isIabCustomPurpose && pcData?.purposeTexts?.vendorLink?.linkText?.text?.isNotEmpty() == true) {
            partnersCard!!.visibility = View.VISIBLE
        }
        // This shows the policy card for any purpose with IAB illustrations, even when the link
        // text check above left it hidden.
        if (purposeData.hasIabIllustrations) {
            policyCard!!.visibility = View.VISIBLE
        }
        // The SDK card needs both SDK cookies and an enabled SDK list.
        sdkCard!!.visibility = if (purposeData.hasSdkCookies && purposeData.sdkListEnabled) View.VISIBLE else View.GONE
        sdkButton!!.text = pcData?.purposeTexts?.sdkLink?.linkText?.text

        // Show Changeable info section for always active purpose
        if (purposeData.isAlwaysActive) {
            // For an always active purpose with a status text, both cards are hidden and the text
            // is shown instead; with an empty text the cards keep the visibility set above.
            val currentUiProperties = pcData?.pcUiProperty!!
            val changeableText = currentUiProperties.alwaysActiveStatus.text
            if (!StringUtils.isNullOrEmpty(changeableText)) {
                cardOn?.visibility = View.GONE
                cardOff?.visibility = View.GONE
                alwaysActiveStatus?.visibility = View.VISIBLE
                alwaysActiveStatus?.text = changeableText
                alwaysActiveStatus?.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, currentUiProperties.sectionDescription.textColor))
            }
        } else if (usesSingleToggle) {
            // Single mode: the dual on/off boxes are hidden; the on card holds the consent box and
            // the off card the LI box.
            consentOnCheckBox!!.visibility = View.GONE
            consentOffCheckBox!!.visibility = View.GONE
            val pc = pcData
            // In sdkMode the on card uses the generic status-on label, otherwise the purpose's
            // consent-on text.
            groupStatusOn?.text = if (pc != null && pc.sdkMode) pc.statusOnLabel else pc?.purposeTexts?.consentOnText
            groupStatusOff!!.text = pcData!!.singleToggleOffText
            val legIntStatusLocal = sdk!!.getPurposeLegitInterestLocal(groupData!!.optString("groupId"))

            // Legitimate interest card is shown only when the purpose has a legitimate interest status
            var showLegIntCard = View.GONE
            // The LI card is shown only when the purpose has LI options and groupData has a
            // legIntStatus key; the LI box is enabled in both cases.
            if (purposeData.hasLegIntOptions && groupData!!.has("legIntStatus")) {
                showLegIntCard = View.VISIBLE
                legIntCheckBox?.let { ViewExtensions.enableToggle(it) }
            } else {
                legIntCheckBox?.let { ViewExtensions.enableToggle(it) }
            }
            // Card and checkbox share one visibility value, so a visible off card always holds a
            // visible LI box.
            cardOff!!.visibility = showLegIntCard
            legIntCheckBox!!.visibility = showLegIntCard
            consentCheckBox!!.visibility = View.VISIBLE

            // Checks both boxes from the stored LI and consent; showing the stored value does not
            // write anything back.
            applyLegIntState(showLegIntCard, legIntStatusLocal)
        } else {
            // DUAL-TOGGLE: show ON/OFF cards, hide LI card and single CC
            consentOnCheckBox?.visibility = View.VISIBLE
            // Dual mode: the single consent and LI boxes are hidden, and consent is chosen by
            // picking the on or off card.
            consentOffCheckBox?.visibility = View.VISIBLE
            consentCheckBox?.visibility = View.GONE
            legIntCheckBox?.visibility = View.GONE
            // Consent cards are hidden when the consent toggle status is -1
            val showConsentCards = if (groupData != null && groupData!!.optInt("consentToggleStatus") == -1) View.GONE else View.VISIBLE
            // The cards are hidden only when consentToggleStatus is -1; optInt gives 0 for a
            // missing key, so a missing key keeps them visible.
            if (!usesSingleToggle && !purposeData.isAlwaysActive) {
                cardOn?.visibility = showConsentCards
                cardOff?.visibility = showConsentCards

                // Hidden cards are shown again, disabled, when the age gate blocks the group or
                // its parent; otherwise they stay hidden with enabled boxes.
                if (showConsentCards == View.GONE) {
                    val ctx = context
                    val isBlocked = if (ctx != null) {
                        val ageStore = AgeGateStore(ctx)
                        !ageStore.isConsentAllowed(purposeData.groupId) || !ageStore.isConsentAllowed(parentGroupId)
                    } else {
                        false
                    }

                    // The OR keeps a block already found in the single-card branch above.
                    childConsentPending = childConsentPending || isBlocked
                    if (isBlocked) {
                        cardOn?.visibility = View.VISIBLE
                        cardOff?.visibility = View.VISIBLE
                        consentOnCheckBox?.let { ViewExtensions.disableToggle(it, false) }
                        consentOffCheckBox?.let { ViewExtensions.disableToggle(it, true) }
                    } else {
                        consentOnCheckBox?.let { ViewExtensions.enableToggle(it) }
                        consentOffCheckBox?.let { ViewExtensions.enableToggle(it) }
                    }
                } else {
                    consentOnCheckBox?.let { ViewExtensions.enableToggle(it) }
                    consentOffCheckBox?.let { ViewExtensions.enableToggle(it) }
                }
            }
        }

        // Show hint text in toggle disable mode
        toggleDisableHint?.let { hint ->
            if (!childConsentPending) {
                // With nothing pending, the hint stays hidden.
                hint.visibility = View.GONE
            } else {
                val context = hint.context
                val sharedPreferences: SharedPreferences = context.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                    Context.MODE_PRIVATE
                )
                // Chooses a preferences source: profile-scoped preferences, keyed by
                // OT_ACTIVE_PROFILE_ID from the default user preferences, when
                // OT_ENABLE_MULTI_PROFILE is set, otherwise the default user preferences.
                var multiProfileEnabled = false
                var multiProfilePreferences: SharedPreferences? = null
                var profilePreferences: SharedPreferences? = null
                var profileResolved = false
                // The CMP path builds MultiProfilePreferences and marks the profile resolved;
                // otherwise the second block builds ProfilePreferences from the same flag.
                if (CmpConfig.isCmpEnabled) {
                    val preferencesFactory = PreferencesFactory(
                        context,
                        if (CmpConfig.isCmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER",
                        Context.MODE_PRIVATE
                    )
                    if (PreferenceHelper.getBoolean(
                            false,
                            preferencesFactory.preferences,
                            "OT_ENABLE_MULTI_PROFILE"
                        )
                    ) {
                        multiProfileEnabled = true
                        val profileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                        OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $profileId")
                        multiProfilePreferences = MultiProfilePreferences(context, sharedPreferences, profileId)
                        profileResolved = true
                    }
                }
                if (!profileResolved) {
                    val preferencesFactory = PreferencesFactory(
                        context,
                        if (CmpConfig.isCmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER",
                        Context.MODE_PRIVATE
                    )
                    if (PreferenceHelper.getBoolean(
                            false,
                            preferencesFactory.preferences,
                            "OT_ENABLE_MULTI_PROFILE"
                        )
                    ) {
                        multiProfileEnabled = true
                        val profileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                        profilePreferences = ProfilePreferences(context, sharedPreferences, profileId)
                    }
                }
                val profilePreference = if (CmpConfig.isCmpEnabled && multiProfileEnabled) {
                    multiProfilePreferences
                } else if (multiProfileEnabled) {
                    profilePreferences
                } else {
                    sharedPreferences
                }

                // The hint comes from the ageGate section of the prompts data.
                val contentFile = ConsentDataManager(context).getPromptsData()
                val ageGateContent = contentFile?.optJSONObject("ageGate")

                // A missing ageGate section, a missing key or an empty value all fall back to the
                // built-in sentence.
                val hintText = ageGateContent?.optString("toggleDisableHints", "")
                    .takeIf { !it.isNullOrEmpty() }
                    ?: "This purpose is unavailable for your age range and cannot be enabled."

                hint.text = hintText
                hint.visibility = View.VISIBLE
            }
            val ctx = context
            // Both accessibility checks use the local context, which is the cached field here
            // because the local in the branch above is scoped to it.
            val isAccessibilityEnabled = ctx != null &&
                (AccessibilityUtils.isAccessibilityEnabled(ctx) || AccessibilityUtils.isTouchExplorationEnabled(ctx))
            // The hint can take focus only when it is shown and accessibility or touch exploration
            // is on, so a screen reader can reach it while D-pad users skip it.
            val shouldEnable = isAccessibilityEnabled && hint.visibility == View.VISIBLE
            hint.isFocusable = shouldEnable
            hint.isFocusableInTouchMode = shouldEnable

            // Disable card focus if a card is disabled - single toggle cases
            if (usesSingleToggle) {
                // In single mode only the on card follows the pending state; the off card, holding
                // LI, is always updated as not pending.
                cardOn?.let { ViewExtensions.updateCardState(it, childConsentPending, isAccessibilityEnabled) }
                cardOff?.let { ViewExtensions.updateCardState(it, false, isAccessibilityEnabled) }
            } else {
                // Dual toggle: both cards follow the pending state
                cardOn?.let { ViewExtensions.updateCardState(it, childConsentPending, isAccessibilityEnabled) }
                cardOff?.let { ViewExtensions.updateCardState(it, childConsentPending, isAccessibilityEnabled) }
            }

            // Move focus from the back button to the visible/focusable card, or to the description.
            if (cardOn != null && cardOn!!.visibility == View.VISIBLE && cardOn != null && cardOn!!.isFocusable) {
                // Focus moves down from the back button to the on card only when that card is
                // visible and focusable; otherwise it goes to the description.
                backButton?.nextFocusDownId = R.id.tv_sg_card_on
            } else {
                backButton?.nextFocusDownId = R.id.tv_category_desc
            }
        }

        // The subgroup title is shown only when the list is built below.
        subgroupListTitle!!.visibility = View.GONE
        // The divider's final visibility is set again by the subgroup block below, which decides
        // it.
        dividerView!!.visibility = partnersCard!!.visibility
        dividerView!!.visibility = policyCard!!.visibility

        // The opener's pcData is scoped to a purpose only when it came from PcDataLoader.loadPcDataForGroup;
        // otherwise the purpose parsed from groupData above is the one shown.
        val group = pcData?.purpose ?: purposeData
        // The adapter is built once per fragment; on later refreshes childListReady is true and
        // the existing adapter stays in place.
        if (!childListReady && group != null && group.hasChildren) {
            context?.let { ctx ->
                subgroupAdapter = SubgroupAdapter(
                    Objects.requireNonNull(groupData!!.optJSONArray("children")),
                    ctx,
                    sdk!!,
                    this,
                    pcData!!,
                    allowChildToggle = allowChildToggle,
                    parentGroupId = groupData?.optString("groupId") ?: ""
                )
            }
            // If there is no cached context no adapter is built, and the list gets null or keeps
            // the previous adapter. A missing children array throws NullPointerException at
            // requireNonNull.
            subgroupList!!.adapter = subgroupAdapter

            subgroupListTitle!!.text = pcData?.subgroupTitle
            subgroupListTitle!!.visibility = View.VISIBLE
            // With subgroups, the divider follows the off card's visibility; without them it is
            // hidden.
            dividerView!!.visibility = cardOff!!.visibility
        } else {
            dividerView!!.visibility = View.GONE
        }
    }

    /**
     * The LI box is set only when its card is shown, e.g. a status of -1 with the card hidden
     * leaves the box as it was; the consent box is always set.
     */
    fun applyLegIntState(showLegIntCard: Int, legIntStatuslocal: Int) {
        if (showLegIntCard == View.VISIBLE) {
            legIntCheckBox!!.isChecked = (legIntStatuslocal == 1)
        }
        // Only a stored value of 1 checks the consent box; a null SDK or any other value leaves it
        // unchecked.
        val currentConsent: Int? = sdk?.getPurposeConsentLocal(groupData!!.optString("groupId"))
        val consentCurrentStatus = (currentConsent != null && currentConsent == 1)
        consentCheckBox!!.isChecked = consentCurrentStatus
    }

    /**
     * Opens the SDK list for this group in the child fragment manager.
     */
    override fun openSdkList() {
        // A second request is ignored while a list is added under the tag or while a launch is
        // still inside its 500 ms window.
        val existingFragment = childFragmentManager.findFragmentByTag("OT_SDK_LIST")
        if (existingFragment != null && existingFragment.isAdded) {
            OTLogger.log("TVPCDetail", Log.DEBUG, "SDK list fragment already showing, ignoring duplicate request")
            return
        }
        if (sdkListLaunching) {
            OTLogger.log("TVPCDetail", Log.DEBUG, "SDK list launch already in progress, ignoring duplicate request")
            return
        }
        sdkListLaunching = true
        val purposeFilter = ArrayList<String>()
        // The list is filtered to this group's id only; with no groupData the filter stays empty.
        groupData?.optString("groupId")?.let { purposeFilter.add(it) }
        // Without an SDK no fragment is created and nothing is shown, but the launching flag is
        // still set.
        val fragment = sdk?.let {
            SdkListFragment().apply {
                arguments = Bundle().apply { putString("TV_PC_CONTENT", "OT_SDK_LIST") }
                hostFragment = null
                groupIds = purposeFilter
                this.sdk = it
                eventListener = null
                otConfiguration = null
            }
        }
        // Share the UI properties with the SDK list
        val currentPcData = pcData
        // These are companion fields of SdkListFragment, so the values are shared by every
        // instance and must be set before show.
        SdkListFragment.uiProperty = currentPcData?.pcUiProperty
        SdkListFragment.sdkMode = currentPcData != null && currentPcData.sdkMode
        SdkListFragment.pcData = currentPcData
        fragment?.let {
            it.show(childFragmentManager, "OT_SDK_LIST")
        }
        // If the view is already gone the post is not made and sdkListLaunching stays true.
        view?.postDelayed({ sdkListLaunching = false }, 500)
    }

    /**
     * Opens the vendor list, filtered to this group, in the child fragment manager.
     */
    override fun openVendorList() {
        // Check if vendor list is already showing
        val existingFragment = childFragmentManager.findFragmentByTag("OT_VENDOR_LIST")
        if (existingFragment != null && existingFragment.isAdded) {
            OTLogger.log("TVPCDetail", Log.DEBUG, "Vendor list fragment already showing, ignoring duplicate request")
            return
        }

        // Check if vendor list launch is already in progress
        if (vendorListLaunching) {
            OTLogger.log("TVPCDetail", Log.DEBUG, "Vendor list launch already in progress, ignoring duplicate request")
            return
        }

        // Set before the fragment is built, so a repeated select key within 500 ms returns at the
        // check above.
        vendorListLaunching = true

        // The filter maps this group's id to its type; optString gives an empty string rather than
        // null for a missing key, so the entry is added whenever groupData exists.
        val itemsMap = HashMap<String, String>()
        val groupId = groupData?.optString("groupId")
        val type = groupData?.optString("type")
        if (groupId != null && type != null) {
            itemsMap[groupId] = type
        }

        // Without an SDK no fragment is shown, but the flag is still cleared after the delay.
        val fragment = sdk?.let {
            VendorListFragment().apply {
                arguments = Bundle().apply { putString("TV_PC_CONTENT", "OT_VENDOR_LIST") }
                setEventListener(null)
                setActionListener(null)
                setOTPublishersHeadlessSDK(it)
                setVendorUtils(it.getOtVendorUtils())
                setPurposeFilter(true, itemsMap)
                vendorListUiType = "iab"
                setOTConfiguration(null)
            }
        }

        fragment?.let {
            it.show(childFragmentManager, "OT_VENDOR_LIST")
        }

        // Clear launch flag after a delay to allow fragment to show
        view?.postDelayed({
            vendorListLaunching = false
        }, 500)
    }

    /**
     * Opens the policy detail panel as a right-docked overlay in the child fragment manager.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun openPolicyDetails() {
        // The policy panel is shown only when none is added under the tag, so repeated select keys
        // do not stack panels.
        val fm = childFragmentManager
        val tag = "right_docked_dialog"
        val existing = fm.findFragmentByTag(tag)
        // Ignore the request if a policy detail is already on screen
        if (existing == null || !existing.isAdded) {
            // No panel is created when groupData is null.
            val fragment: PolicyDetailFragment? =
                groupData?.let {
                    PolicyDetailFragment().apply {
                        arguments = Bundle().apply { putString("TVIllustration", "GroupDetails") }
                        val hadDetails = groupDetails != null
                        groupDetails = it
                        if (hadDetails) {
                            refresh()
                        }
                    }
                }
            // The panel receives pcData after it is built, before it is shown.
            fragment?.pcData = pcData
            // Shown under the tag the check above looks for, so a second request is ignored.
            fragment?.let { it.show(fm, tag) }
        }
    }

    companion object {
        @JvmField
        var layoutVariant = 0

        /**
         * Writes the given LI value to every child in parentGroup's children array.
         */
        @JvmStatic
        fun updateSubgroupConsent(
            sdk: OTPublishersHeadlessSDK,
            parentGroup: JSONObject,
            status: Boolean
        ) {
            // Any failure stops the loop and is logged; e.g. with three children, a failure on the
            // second leaves the first updated and the third untouched.
            try {
                // getJSONArray throws when there is no children key, so a group without children
                // ends in the catch below.
                val subGroups = parentGroup.getJSONArray("children")
                for (i in 0 until subGroups.length()) {
                    val subGroup = subGroups.getJSONObject(i)
                    sdk.updatePurposeLegitInterest(subGroup.optString("groupId"), status)
                }
            } catch (e: Exception) {
                OTLogger.error("TVPCDetail", "error while updating subgroup LI status on TV, err : " + e.message)
            }
        }
    }

    /**
     * Reads the stored consent and LI, counting only 1 as on, and reports them with toggleState: 0
     * nothing changed, 1 consent, 2 LI, 3 both.
     */
    override fun dismissWithResult() {
        val consentStatus = sdk!!.getPurposeConsentLocal(groupData!!.optString("groupId")) == 1
        val hasLegInt = sdk!!.getPurposeLegitInterestLocal(groupData!!.optString("groupId")) == 1
        // The report goes to the adapter listener reached through actionListener; with no
        // actionListener it is skipped.
        actionListener?.let {
            it.adapter.listener
                .onItemConsentChanged(toggleState, consentStatus, hasLegInt)
        }
        // Dismiss comes after the report, so the listener sees the values while this dialog is
        // still attached.
        dismiss()
    }

    /**
     * Writes the group's consent through the SDK.
     */
    fun setConsent(isOn: Boolean) {
        val groupId = groupData!!.optString("groupId")
        sdk!!.updatePurposeConsent(groupId, isOn)
        // Groups that are not IAB purposes, including groups without an isIabPurpose key since
        // optBoolean defaults to false, also update general vendor consent for the category.
        if (!groupData!!.optBoolean("isIabPurpose") && context != null) {
            GroupConsentHelper(context!!).updateGeneralVendorConsentForCategory(sdk!!, groupId, isOn)
        }
    }

    /**
     * Passes a child's LI to its parent: turning a child on turns the parent on, and turning it
     * off turns the parent off.
     */
    fun setParentLegInt(parentId: String, status: Boolean) {
        if (status) {
            try {
                sdk!!.updatePurposeLegitInterest(parentId, true)
            } catch (e: JSONException) {
                OTLogger.error("TVPCDetail", "error while updating parent LI status on TV, err: " + e.message)
            }
        } else {
            sdk!!.updatePurposeLegitInterest(parentId, false)
        }
    }

    /**
     * Both tint entries use textColor, so checked and unchecked boxes look the same. bgColor
     * only sets the card background, white if unparsable.
     */
    fun applyOffTheme(textColor: String, bgColor: String) {
        // The first state matches checked boxes, and the empty state matches everything else.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())

        // Apply checkbox tint
        val checkedColor = ColorParser.parseColorOrDefault(Color.GRAY, textColor)
        val uncheckedColor = ColorParser.parseColorOrDefault(Color.GRAY, textColor)
        val colors = intArrayOf(checkedColor, uncheckedColor)
        CompoundButtonCompat.setButtonTintList(legIntCheckBox!!, ColorStateList(states, colors))
        CompoundButtonCompat.setButtonTintList(consentOffCheckBox!!, ColorStateList(states, colors))

        // Update text color
        groupStatusOff!!.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, textColor))
        // Set container background for off state
        cardOff!!.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, bgColor))

        KeyEventHelper.applyStatusTextStyle(groupStatusOff!!, textColor)
    }

    /**
     * Same tinting as applyOffTheme, for the on card; it also colours the always active status
     * text.
     */
    fun applyOnTheme(textColor: String, bgColor: String) {
        // Checked boxes match the first state and all others the empty state, and both get the
        // same colour.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())

        // Apply checkbox tint
        val checkedColor = ColorParser.parseColorOrDefault(Color.GRAY, textColor)
        val uncheckedColor = ColorParser.parseColorOrDefault(Color.GRAY, textColor)
        val colors = intArrayOf(checkedColor, uncheckedColor)
        CompoundButtonCompat.setButtonTintList(consentCheckBox!!, ColorStateList(states, colors))
        CompoundButtonCompat.setButtonTintList(consentOnCheckBox!!, ColorStateList(states, colors))

        // Update text color
        alwaysActiveStatus!!.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, textColor))
        groupStatusOn!!.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, textColor))
        // Set container background for on state
        cardOn!!.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, bgColor))

        KeyEventHelper.applyStatusTextStyle(groupStatusOn!!, textColor)
    }

    fun setActionListener(listener: SubgroupAdapter.ActionListener) {
        this.actionListener = listener
    }

    /**
     * Called by the subgroup adapter; after this, updateUi no longer builds a new adapter.
     */
    override fun markChildListReady() {
        childListReady = true
    }

    /**
     * Handles the select key on the on card.
     */
    fun toggleOnConsent() {
        // In single mode a disabled consent box makes the select a no-op, e.g. when the age gate
        // blocks the group.
        if (usesSingleToggle) {
            if (!consentCheckBox!!.isEnabled) {
                consentCheckBox!!.isChecked
                return
            }
            val newState = !consentCheckBox!!.isChecked
            consentCheckBox!!.isChecked = newState
            setConsent(newState)
            // Records the consent change: 0 or 1 become 1, 2 or 3 become 3, e.g. an LI change (2)
            // followed by a consent change gives 3.
            toggleState = if (toggleState <= 1) 1 else 3
        } else {
            // In dual mode consent is written as true only when the on box is enabled and
            // unchecked; the off box is cleared so exactly one stays checked, and toggleState
            // becomes 1.
            val checkBox = consentOnCheckBox
            if (checkBox != null && checkBox.isEnabled && !checkBox.isChecked) {
                setConsent(true)
                checkBox.isChecked = true
                consentOffCheckBox?.isChecked = false
                toggleState = 1
            }
        }
    }
}
