/*
 * Shows a bottom-sheet preference center where the user grants, rejects or adjusts consent per
 * purpose group, with a separate section for groups linked to a global opt-out. onCreate starts a
 * DSAR session and creates the SDK instance. onCreateView binds the views. onViewCreated either
 * fetches PC data through CmpConsentRetry or reads cached data from the active profile's
 * SharedPreferences. setupPreferenceCenter then builds PcData, and renderPreferenceCenter styles
 * the views and builds two PurposeListAdapters. Button, key and child-fragment actions end in
 * dismissWithAction, sometimes after a GlobalOptOutDialog; on the close path without a listener it
 * does the opt-out bookkeeping and ends the session started in onCreate.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Internal.Helper.ContextValidator
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceReader
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Network.NetworkConnectivity
import com.lansano.otpublishers.headless.Internal.Network.hasOfflineData
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.FilterActionListener
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.api.CmpApiCallbackWrapper
import com.lansano.otpublishers.headless.cmp.api.CmpConsentRetry
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDialog
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData
import com.lansano.otpublishers.headless.cmp.ui.CmpUiUtils
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.extensions.ImageLoader
import com.lansano.otpublishers.headless.cmp.ui.extensions.TextPropertyExtensions
import com.lansano.otpublishers.headless.cmp.ui.extensions.TextViewExtensions
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyFont
import com.lansano.otpublishers.headless.cmp.ui.helper.EventHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.mobile.adapters.PurposeListAdapter
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.GroupIdUtils
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ButtonProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextDecorationProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.UIPropertyManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL
import java.util.TreeMap

/**
 * Name of the default SharedPreferences file. getActiveProfilePreferences returns it directly when
 * multi-profile is off, and otherwise reads OT_ACTIVE_PROFILE_ID from it to select the profile.
 */
private const val DEFAULT_USER_PREFERENCES = "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER"

/** Returns the consent preferences of the active profile when multi-profile is enabled, else the default ones. */
private fun getActiveProfilePreferences(ctx: Context): SharedPreferences {
    // The default file is opened up front because every branch needs it: it is either the return
    // value or the store that profile wrappers are built over.
    val defaultPreferences = ctx.getSharedPreferences(DEFAULT_USER_PREFERENCES, Context.MODE_PRIVATE)
    // With CMP enabled, the multi-profile flag is read from the .OT_CMP_DEFAULT_USER settings
    // store. When it is set, a MultiProfilePreferences wraps the default file for the active
    // profile. A missing profile id is passed on as the empty string.
    if (CmpConfig.isCmpEnabled) {
        val settings = PreferencesFactory(ctx, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
        if (PreferenceHelper.getBoolean(false, settings, "OT_ENABLE_MULTI_PROFILE")) {
            val profileId = defaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $profileId")
            return MultiProfilePreferences(ctx, defaultPreferences, profileId)
        }
    }
    // Second check: the settings store name follows CmpConfig.isCmpEnabled. A set flag here yields
    // a ProfilePreferences rather than a MultiProfilePreferences, again keyed by the active
    // profile id or the empty string.
    val settingsName = if (CmpConfig.isCmpEnabled) ".OT_CMP_DEFAULT_USER" else "OTT_DEFAULT_USER"
    val settings = PreferencesFactory(ctx, settingsName, Context.MODE_PRIVATE).getPreferences()
    if (PreferenceHelper.getBoolean(false, settings, "OT_ENABLE_MULTI_PROFILE")) {
        val profileId = defaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
        return ProfilePreferences(ctx, defaultPreferences, profileId)
    }
    // Neither check found multi-profile enabled, so callers read and write the default file
    // directly.
    return defaultPreferences
}

/** The stored consent maps are parsed only so that malformed JSON fails here. */
private fun parseConsentStatusMaps(prefs: SharedPreferences) {
    // The consent map is read through PreferenceReader and the LI map straight from prefs, each
    // defaulting to null. Null or empty values are skipped. A present but malformed string makes
    // JSONObject throw JSONException, which reaches whoever called readPcGroups or readPcData.
    val consentStatusMap = PreferenceReader.getPreferenceString(prefs, "OT_CMP_CONSENT_STATUS_MAP", null, prefs)
    val liStatusMap = prefs.getString("OT_CMP_LI_STATUS_MAP", null)
    if (!consentStatusMap.isNullOrEmpty()) {
        JSONObject(consentStatusMap)
    }
    if (!liStatusMap.isNullOrEmpty()) {
        JSONObject(liStatusMap)
    }
}

/**
 * Returns the stored PC groups, or an empty array when the key is missing or empty, so callers can
 * use length() == 0 to mean "no groups". The maps are validated first, so a malformed map aborts
 * before the groups are read.
 */
private fun readPcGroups(prefs: SharedPreferences): JSONArray {
    parseConsentStatusMaps(prefs)
    val pcGroups = prefs.getString("OT_CMP_PC_GROUPS", "")
    return if (!pcGroups.isNullOrEmpty()) JSONArray(pcGroups) else JSONArray()
}

/**
 * Returns the stored PC data, or an empty JSONObject when the key is missing or empty. Callers
 * pass the result to JsonUtils.isNullOrEmpty to choose between rendering and dismissing.
 */
private fun readPcData(prefs: SharedPreferences): JSONObject {
    parseConsentStatusMaps(prefs)
    val pcData = prefs.getString("OT_CMP_PC_DATA", "")
    return if (!pcData.isNullOrEmpty()) JSONObject(pcData) else JSONObject()
}

/**
 * All clickable views wired in onCreateView share this one OnClickListener, which dispatches by
 * view id. As a FilterActionListener, the fragment is handed to the vendor list, which can then
 * call onActionPerformed.
 */
class PreferenceCenterFragment : BottomSheetDialogFragment(), View.OnClickListener, FilterActionListener {
    /**
     * Every lateinit view is assigned in onCreateView, and only when inflation returns a view.
     * Reading any of them before that, or after a null inflation, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainInfoText: TextView
    lateinit var mainText: TextView
    lateinit var preferenceCenterPreferencesText: TextView
    lateinit var showVendorsList: TextView
    lateinit var cookiePolicyLink: TextView
    lateinit var dsIdTitle: TextView
    lateinit var dsId: TextView
    lateinit var timeStamp: TextView
    lateinit var timeStampTitle: TextView
    lateinit var dsIdDescription: TextView
    lateinit var recyclerView: RecyclerView

    lateinit var btnAllowAll: Button
    lateinit var btnConfirmChoices: Button
    lateinit var btnRejectAll: Button

    lateinit var bottomSheetDialog: BottomSheetDialog
    lateinit var closePrefCenter: ImageView
    lateinit var pcLogo: ImageView
    lateinit var copyDsID: ImageView
    lateinit var closeTextView: TextView
    lateinit var closeTextButtonView: Button
    lateinit var preferenceCenter: RelativeLayout
    lateinit var footerLayout: LinearLayout
    lateinit var topButtonLyt: LinearLayout

    /**
     * onCreate fills this from the application context only while it is still null, so an instance
     * set by the host beforehand is kept. It is passed on to the vendor list, the SDK list and
     * both purpose adapters.
     */
    var headlessSdk: OTPublishersHeadlessSDK? = null

    /**
     * Replaced by setupPreferenceCenter and by onActionPerformed(3). onClick will not show it
     * again while the current instance is still added.
     */
    var vendorListFragment: VendorListFragment? = null

    var sdkListFragment: SdkListFragment? = null
    /**
     * When set, dismissWithAction passes the action code to it and skips the close-path opt-out
     * bookkeeping and session end.
     */
    var actionListener: PcActionListener? = null

    /**
     * Handed to child fragments and adapters when they are created, and set to null in onDestroy.
     */
    var eventManager: EventCallback? = EventCallback()

    var otConfiguration: OTConfiguration? = null

    /**
     * Assigned in onCreateView and also used as a flag: events, fonts, HTML text, footer padding
     * and dialog setup run only when it is non-null, that is, after the view has been created.
     */
    var uiHelper: TextStyleHelper? = null

    /**
     * textDecorationProperty, pcPropertyProvider and pcUiProperty are filled by
     * setupPreferenceCenter. While pcUiProperty is null, renderPreferenceCenter returns at once
     * and the button color getters return null.
     */
    var textDecorationProperty: TextDecorationProperty? = null

    var pcPropertyProvider: UIPropertyManager? = null
    var pcUiProperty: PcUiProperty? = null

    lateinit var vendorListTopDivider: View
    lateinit var acceptButtonTopDivider: View
    lateinit var preferenceListTitleTopDivider: View
    lateinit var preferenceListTopDivider: View
    lateinit var navDivider: View
    lateinit var dsIdDivider: View
    lateinit var otPoweredByLogo: TextView
    lateinit var vendorSdkListSectionTitle: TextView
    lateinit var showSdkList: TextView
    lateinit var vendorSdkListSectionLineBreak: View
    lateinit var vendorListLinkLineBreak: View
    lateinit var globalOptOutSectionTopDivider: View
    lateinit var globalOptOutSectionHeader: TextView
    lateinit var globalOptOutSectionHeaderLineBreak: View
    lateinit var globalOptOutLinkedCategoryList: RecyclerView
    lateinit var globalOptOutSectionBottomDivider: View
    /**
     * Set from TextStyleHelper.getDisplayMode in setupPreferenceCenter and passed to
     * UIPropertyManager. It stays 0 when there is no context.
     */
    var displayMode = 0
    /**
     * Holds OT_CMP_PC_DATA as last parsed in setupPreferenceCenter. It is shared with every
     * PurposeListAdapter through the static updatePcDataJson.
     */
    var pcDataJson: JSONObject = JSONObject()
    /**
     * Assigned in setupPreferenceCenter before renderPreferenceCenter runs, because both adapters
     * take it. Rendering without it throws UninitializedPropertyAccessException.
     */
    lateinit var pcDataObj: PcData
    /**
     * Visible while a network fetch runs. onResume reads a visible bar as a load whose result was
     * skipped and redraws.
     */
    lateinit var progressBar: LinearLayout

    companion object {
        @JvmField
        var pcRefreshCount: Int = 0

        /**
         * Handles a toggle of one group. The email opt-out dialog appears only when the group is a
         * linked category and the saved DSAR state and show flag call for it.
         */
        @JvmStatic
        fun onLinkedCategoryToggled(
            fragment: PreferenceCenterFragment,
            groupId: String,
        ) {
            // Returns quietly when the fragment is detached, when the opt-out config is missing or
            // fails to parse, or when groupId is not among the linked categories.
            val ctx = fragment.context ?: return
            val optOutData = loadGlobalOptOutData(ctx) ?: return
            val linkedCategories = optOutData.linkedCategories
            if (linkedCategories.isEmpty() || linkedCategories.none { it.id == groupId }) return

            val savedDsarApiResponse = GlobalOptOutDSARManager.getSavedDsarResponse(ctx)
            val hasChanged = GlobalOptOutDSARManager.hasCategoryChangedFromOnToOff(listOf(groupId), ctx)
            val shouldShow = GlobalOptOutDSARManager.shouldShowGlobalOptOutUi(ctx)
            // Kotlin binds && tighter than ||. So this returns when the prompt is switched off, or
            // when a DSAR response is saved and the group did not go from on to off. Example:
            // response saved, unchanged, prompt on, so it returns; no response and prompt on, so
            // the dialog is shown.
            if (savedDsarApiResponse != null && !hasChanged || !shouldShow) {
                if (!GlobalOptOutDSARManager.isDsarSuccessful(listOf(groupId))) {
                    GlobalOptOutDSARManager.isDsarPending(listOf(groupId))
                }
                return
            }

            // The title is the toggled group's name. If that name is null, the first linked
            // category's name is used, and the empty string if that is missing too.
            val firstCategory = linkedCategories.firstOrNull()
            val title =
                linkedCategories.firstOrNull { it.id == groupId }?.groupName
                    ?: if (firstCategory != null) firstCategory.groupName else ""
            val pcUiProp = fragment.pcUiProperty
            // Background and title colors come from the PC styling. Submit button colors follow
            // the first visible PC button. Title and description styling is passed only when
            // hasValidStyling accepts it. Submit goes to EmailOptOutCallback for this group;
            // unlike showGlobalOptOutDialog, no cancel, close or dismiss handlers are passed.
            GlobalOptOutDialog.show(
                fragment.parentFragmentManager,
                GlobalOptOutDialog.GlobalOptOutConfig(
                    title,
                    optOutData.instructionalMessage,
                    optOutData.cancelButtonText,
                    optOutData.submitButtonText,
                    optOutData.emailFieldPlaceholderText,
                    optOutData.closeButtonText,
                    pcUiProp?.backgroundColor,
                    pcUiProp?.headerTitle?.textColor,
                    optOutData.inputValidationError,
                    fragment.getButtonBackgroundColor(),
                    fragment.getButtonTextColor(),
                    titleTextProperty =
                        fragment.pcUiProperty?.headerTitle?.takeIf { TextPropertyExtensions.hasValidStyling(it) },
                    descriptionTextProperty =
                        fragment.pcUiProperty?.sectionDescription?.takeIf { TextPropertyExtensions.hasValidStyling(it) },
                    otConfiguration = fragment.otConfiguration,
                    onSubmit = EmailOptOutCallback(ctx, fragment, groupId, optOutData),
                ),
            )
        }

        /**
         * Any exception from parsing the saved config is logged and becomes null. Every caller
         * treats null like "no linked categories" and takes the plain flow.
         */
        @JvmStatic
        fun loadGlobalOptOutData(context: Context): GlobalOptOutData? =
            try {
                GlobalOptOutData.GlobalOptOutDataParser.fromSavedConfig(context)
            } catch (e: Exception) {
                OTLogger.error("OTCMPPC", "Error parsing global opt-out data: ${e.message}")
                null
            }

        /**
         * A button counts as shown only when its visibility is View.VISIBLE and its show value
         * converts to true through toBoolean. A null property counts as hidden.
         */
        @JvmStatic
        fun isButtonVisible(buttonProperty: ButtonProperty?): Boolean {
            if (buttonProperty == null) {
                return false
            }
            return buttonProperty.visibility == View.VISIBLE && buttonProperty.show.toBoolean()
        }

        /**
         * A null decoration property underlines by default. A non-null one adds the underline only
         * when showUnderline is set. Neither branch clears an underline flag that is already
         * present.
         */
        @JvmStatic
        fun applyUnderline(
            textView: TextView,
            property: TextDecorationProperty?,
        ) {
            if (property != null) {
                if (property.showUnderline) {
                    textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                }
            } else {
                textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
        }

        /**
         * Runs from the show listener set in onCreateDialog. It stores the BottomSheetDialog for
         * onConfigurationChanged and installs the back-key handler.
         */
        private fun onDialogShown(
            fragment: PreferenceCenterFragment,
            dialog: Dialog,
            di: DialogInterface,
        ) {
            fragment.bottomSheetDialog = di as BottomSheetDialog

            // setupDialog runs only when the OT_PConCreateDialog feature is on and the view has
            // been created, since uiHelper is set in onCreateView.
            if (MobileDataUtils.isFeatureEnabled(fragment.activity, "OT_PConCreateDialog") && fragment.uiHelper != null) {
                MobileDataUtils.setupDialog(fragment.requireActivity(), fragment.bottomSheetDialog)
            }

            // With cancel and outside-touch disabled, the user can only leave through the buttons
            // or the key listener, and each of those resets or saves consent before dismissing.
            fragment.bottomSheetDialog.setCancelable(false)
            fragment.bottomSheetDialog.setCanceledOnTouchOutside(false)

            fragment.pcUiProperty?.let {
                fragment.bottomSheetDialog.setTitle(it.titleText)
            }

            // The sheet container is made transparent so the PC layout's own background color
            // shows. An unparsable value would also fall back to transparent.
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundColor(ColorParser.parseColorOrDefault(Color.TRANSPARENT, "#00000000"))

            // The key listener is replaced on every show, so only one handler is active at a time.
            fragment.bottomSheetDialog.setOnKeyListener { di2, keyCode, event ->
                onDialogKey(fragment, di2, keyCode, event)
            }
        }

        private fun onDialogKey(
            fragment: PreferenceCenterFragment,
            di: DialogInterface,
            keyCode: Int,
            event: KeyEvent,
        ): Boolean {
            // Only the back key's ACTION_UP is consumed, so a single press acts once and the DOWN
            // event passes through. The steps match the close buttons in onClick: close event,
            // discard pending toggles through resetUpdatedConsent, then dismiss with code 2 as a
            // close action.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (fragment.uiHelper != null) {
                    EventHelper.sendEvent(ConsentEvent(6), fragment.eventManager)
                }
                fragment.headlessSdk?.resetUpdatedConsent()
                fragment.dismissWithAction(2, true)
                return true
            }
            return false
        }
    }

    /**
     * Called whenever data is ready: on restore with cached data, after a fetch succeeds, as the
     * cached fallback when a fetch fails, on a direct cache read, and on onResume recovery. It
     * shows the content, creates fresh vendor and SDK list fragments, then builds PcData and
     * renders.
     */
    fun setupPreferenceCenter(
        prefs: SharedPreferences,
        view: View,
    ): View {
        progressBar.visibility = View.GONE
        preferenceCenter.visibility = View.VISIBLE

        val vendorFragment = VendorListFragment.newInstance(eventManager, otConfiguration)
        vendorListFragment = vendorFragment
        headlessSdk?.let { vendorFragment.headlessSdk = it }

        val sdkFragment =
            SdkListFragment().apply {
                arguments = bundleOf("FRAGMENT_TAG" to "OT_SDK_LIST")
                otConfiguration = this@PreferenceCenterFragment.otConfiguration
            }
        sdkListFragment = sdkFragment
        // Refresh both category lists when returning from the SDK list
        sdkFragment.onNavigateBackCallback = {
            if (isAdded) {
                // The isAdded and isInitialized checks make a callback that arrives after detach,
                // or before the views are bound, do nothing.
                if (::recyclerView.isInitialized) {
                    recyclerView.adapter?.notifyDataSetChanged()
                }
                if (::globalOptOutLinkedCategoryList.isInitialized) {
                    globalOptOutLinkedCategoryList.adapter?.notifyDataSetChanged()
                }
            }
        }
        // Copying to locals lets the null checks smart-cast. Kotlin does not smart-cast mutable
        // var properties.
        val sdk = headlessSdk
        val sdkListFrag = sdkListFragment
        if (sdk != null && sdkListFrag != null) {
            sdkListFrag.headlessSdk = sdk
        }

        // Rendering happens only when the OT_PC feature is on and OT_CMP_PC_DATA in the given
        // prefs is non-empty. Otherwise the content area has already been made visible but nothing
        // is bound to it.
        if (MobileDataUtils.isFeatureEnabled(context, "OT_PC")) {
            context?.let { displayMode = TextStyleHelper.getDisplayMode(it, otConfiguration) }
            val pcData = prefs.getString("OT_CMP_PC_DATA", "")
            if (!pcData.isNullOrEmpty()) {
                // A malformed stored value makes this throw JSONException before any view is
                // styled.
                pcDataJson = JSONObject(pcData)

                context?.let { pcPropertyProvider = UIPropertyManager(it) }
                pcPropertyProvider?.let {
                    // PcData is built here once per call. pcDataObj and pcUiProperty must be set
                    // before renderPreferenceCenter, which reads both.
                    val pcProperty = it.getPreferenceCenterData(displayMode, context, pcDataJson)
                    pcDataObj = pcProperty
                    pcUiProperty = pcProperty.pcUiProperty
                    CmpUiUtils.applyPcStyle("OTCMPPC", pcProperty.generalProperty, view)
                    textDecorationProperty = it.getTextDecoration()
                    renderPreferenceCenter()
                }
            }
        }

        return view
    }

    /**
     * Applies PcUiProperty to every view, then builds the purpose lists. Order matters:
     * bindTextView and bindButton set visibilities first, and the later divider and section rules
     * read those visibilities. Moving those rules earlier would leave dividers out of step with
     * their hidden sections.
     */
    @SuppressLint("WrongConstant")
    @RequiresApi(21)
    override fun renderPreferenceCenter() {
        val uiProperty = pcUiProperty ?: return
        // Set below only when every purpose group is linked to the opt-out, which empties the main
        // list.
        var hidePurposeSection = false

        // One color is used for the content, the list and the footer. An unparsable hex gives
        // white.
        if (!uiProperty.backgroundColor.isNullOrEmpty()) {
            val hex = uiProperty.backgroundColor
            preferenceCenter.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, hex))
            recyclerView.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, hex))
            footerLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, hex))
            OTLogger.debug("OT_Automation", "BG color PC: $hex")
        }

        // Main texts
        bindTextView(mainText, uiProperty.summaryTitle)
        ViewCompat.setAccessibilityHeading(mainText, true)
        bindTextView(mainInfoText, uiProperty.summaryDescription)

        // Cookie policy link
        bindTextView(cookiePolicyLink, uiProperty.policyLink.linkText)
        MobileDataUtils.setLinkTextColor(cookiePolicyLink, uiProperty.policyLink.linkTextColor)

        // The spoken text joins link text, description and action with ". ". It is built only when
        // a link description exists; otherwise the view keeps its default description.
        if (!uiProperty.linkContentDescription.isNullOrEmpty()) {
            cookiePolicyLink.contentDescription =
                uiProperty.policyLink.linkText.text + ". " + uiProperty.linkContentDescription +
                ". " + uiProperty.linkActionDescription
        }
        applyUnderline(cookiePolicyLink, textDecorationProperty)

        // Vendor/SDK section
        bindTextView(vendorSdkListSectionTitle, uiProperty.sectionTitle)
        ViewCompat.setAccessibilityHeading(vendorSdkListSectionTitle, true)
        bindTextView(showVendorsList, uiProperty.vendorListLink.linkText)
        bindTextView(showSdkList, uiProperty.sdkListLinkProperty.linkText)

        MobileDataUtils.setLinkTextColor(showVendorsList, uiProperty.listLinkTextColor)
        MobileDataUtils.setLinkTextColor(showSdkList, uiProperty.listLinkTextColor)

        // The CTA color drives the focus color of both list links and the copy icon tint. Without
        // it they keep their layout defaults.
        val ctaTextCol = uiProperty.ctaTextColor
        if (!ctaTextCol.isNullOrEmpty()) {
            KeyEventHelper.applyFocusColor(showVendorsList, ctaTextCol)
            KeyEventHelper.applyFocusColor(showSdkList, ctaTextCol)
            TextStyleHelper.tintImage(copyDsID, ctaTextCol)
        }

        // The logo is set up before the buttons because it only needs pcUiProperty and the
        // activity's screen size.
        setupPcLogo()
        // Buttons
        bindButton(uiProperty.acceptAllButton, btnAllowAll)
        bindButton(uiProperty.rejectAllButton, btnRejectAll)
        bindButton(uiProperty.confirmMyChoiceButton, btnConfirmChoices)
        reorderButtons(uiProperty.acceptAllButton, uiProperty.rejectAllButton, uiProperty.confirmMyChoiceButton)

        // The image and text-button visibilities come straight from config. Exactly one of the
        // three styling branches below then runs.
        val closeProperty = uiProperty.closeButton
        closePrefCenter.visibility = closeProperty.imageProperty.visibility
        closePrefCenter.contentDescription = closeProperty.imageProperty.voiceOverText
        closeTextButtonView.visibility = closeProperty.button.visibility
        // Close button styling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            closeProperty.imageProperty.visibility == View.VISIBLE &&
            !closeProperty.imageProperty.color.isNullOrEmpty()
        ) {
            // Tint branch: the image is visible and has a color. The text branches are skipped
            // here even if showAsText is set. An unparsable color gives black.
            closePrefCenter.drawable.setTint(ColorParser.parseColorOrDefault(Color.BLACK, closeProperty.imageProperty.color))
        } else if (closeProperty.showAsText) {
            // Text branch: a plain TextView stands in for the close button, underlined according
            // to textDecorationProperty. Its spoken description is the button text followed by the
            // close description.
            closeTextView.visibility = View.VISIBLE
            closeTextView.text = closeProperty.button.text
            closeTextView.setTextColor(ColorParser.parseColorOrDefault(Color.DKGRAY, closeProperty.button.textColor))
            applyUnderline(closeTextView, textDecorationProperty)
            closeTextView.contentDescription =
                AccessibilityUtils.concatSentences(
                    closeProperty.button.text,
                    pcUiProperty?.closeContentDescription,
                )
        } else {
            // Fallback: a styled Button is used only when its configured visibility is VISIBLE.
            // Otherwise no text close control is shown.
            val closeButtonVisibility = closeProperty.button.visibility
            if (closeButtonVisibility == View.VISIBLE) {
                closeTextButtonView.visibility = closeButtonVisibility
                val closeTextBtnObj = closeProperty.button
                closeTextButtonView.text = closeTextBtnObj.text
                if (!closeTextBtnObj.textColor.isNullOrEmpty()) {
                    closeTextButtonView.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, closeTextBtnObj.textColor))
                }

                if (!StringUtils.isNullOrEmpty(closeTextBtnObj.fontProperty.fontSize)) {
                    // fontSize is a string read as sp. The 16sp default is used only if the value
                    // is null at the time of reading.
                    closeTextButtonView.textSize = closeTextBtnObj.fontProperty.fontSize?.toFloat() ?: 16.0f
                }

                if (uiHelper != null) {
                    closeTextButtonView.applyFont(closeTextBtnObj.fontProperty, otConfiguration)
                }

                // Background and border are applied last so they are not overwritten by the text
                // settings above.
                context?.let { ctx ->
                    TextStyleHelper.applyButtonStyle(
                        ctx,
                        closeTextButtonView,
                        closeTextBtnObj,
                        closeTextBtnObj.backgroundColor,
                        closeTextBtnObj.borderColor,
                    )
                }
            }
        }

        // Hide nav divider if no close control is shown
        navDivider.visibility =
            if (closeProperty.showAsText ||
                !(closeProperty.visibility == View.GONE && closeProperty.button.visibility == View.GONE)
            ) {
                // Example: showAsText false, closeProperty.visibility GONE and button visibility
                // GONE gives GONE. Every other combination keeps the divider visible.
                View.VISIBLE
            } else {
                View.GONE
            }

        // Purpose list without the categories linked to the global opt-out
        context?.let { ctx ->
            var purposeGroups = ConsentDataManager(ctx).getPcGroups()
            // Linked ids come from the saved opt-out config. When parsing fails the set is empty,
            // so the full list shows here and the opt-out section below is hidden.
            val optOutData = loadGlobalOptOutData(ctx)
            val linkedIds: Set<String> =
                optOutData?.linkedCategories?.map { it.id }?.toSet() ?: emptySet()
            if (linkedIds.isNotEmpty()) {
                val filteredGroups = JSONArray()
                // Groups whose groupId is linked move out of the main list and into the opt-out
                // section. Entries that are not JSON objects are dropped. Example: groups A, B and
                // C with B linked leave A and C here, and B appears below.
                for (index in 0 until purposeGroups.length()) {
                    val group = purposeGroups.optJSONObject(index) ?: continue
                    if (!linkedIds.contains(group.optString("groupId", ""))) {
                        filteredGroups.put(group)
                    }
                }
                purposeGroups = filteredGroups
            }
            // The header is hidden only when linking emptied the list. A list that was empty from
            // the start keeps its header.
            hidePurposeSection = linkedIds.isNotEmpty() && purposeGroups.length() == 0

            // Without an SDK instance the adapter is null and the list stays empty.
            val purposeListAdapter =
                headlessSdk?.let { sdk ->
                    PurposeListAdapter(
                        ctx,
                        sdk,
                        eventManager,
                        this,
                        otConfiguration,
                        purposeGroups,
                        pcDataObj,
                        GlobalOptOutToggleHandler(this),
                    )
                }
            // A static update, so every PurposeListAdapter sees the same data, including the
            // opt-out list built below.
            PurposeListAdapter.updatePcDataJson(pcDataJson)
            recyclerView.adapter = purposeListAdapter
        }

        // Preferences header
        bindTextView(preferenceCenterPreferencesText, uiProperty.purposesTitle)
        // The divider follows the title's final visibility, after bindTextView may have forced it
        // to GONE for empty text.
        preferenceListTopDivider.visibility = uiProperty.purposesTitle.visibility
        ViewCompat.setAccessibilityHeading(preferenceCenterPreferencesText, true)

        // All purposes are linked to the global opt-out, hide the purpose section
        if (hidePurposeSection) {
            preferenceCenterPreferencesText.visibility = View.GONE
            preferenceListTopDivider.visibility = View.GONE
            preferenceListTitleTopDivider.visibility = View.GONE
        }

        // Divider colors
        setSectionDividerColor()
        // Extra divider styling applies only when enabled in config. The colors were already set
        // by setSectionDividerColor.
        if (pcUiProperty?.isDividerStyleEnabled == true) {
            TextStyleHelper.styleDivider(dsIdDivider)
            TextStyleHelper.styleDivider(vendorListTopDivider)
            TextStyleHelper.styleDivider(acceptButtonTopDivider)
            TextStyleHelper.styleDivider(preferenceListTitleTopDivider)
        }

        // Line-break cleanup uses the visibilities set above. A hidden vendor link drops its line
        // break, and a hidden section title drops the title line break.
        if (showVendorsList.visibility != View.VISIBLE) {
            vendorListLinkLineBreak.visibility = View.GONE
        }
        if (vendorSdkListSectionTitle.visibility == View.GONE) {
            vendorSdkListSectionLineBreak.visibility = View.GONE
        }
        // When the SDK link is hidden too, the whole vendor/SDK header block and the divider above
        // the purposes title are removed.
        if (showSdkList.visibility == View.GONE) {
            vendorListLinkLineBreak.visibility = View.GONE
            if (showVendorsList.visibility != View.VISIBLE) {
                vendorSdkListSectionTitle.visibility = View.GONE
                vendorSdkListSectionLineBreak.visibility = View.GONE
                preferenceListTitleTopDivider.visibility = View.GONE
            }
        }

        // Hide Show SDK List if there are no groups
        context?.let { ctx ->
            ContextValidator.initContextState(ctx, "ctx", ctx, ctx)
            // Groups are read from the active profile store, not from the prefs given to
            // setupPreferenceCenter. An empty array hides the SDK list link.
            val pcGroups = readPcGroups(getActiveProfilePreferences(ctx))
            if (pcGroups.length() == 0) {
                showSdkList.visibility = View.GONE
            }
        }

        // Global opt-out section with the linked categories
        context?.let { ctx ->
            val optOutData = loadGlobalOptOutData(ctx)
            // The section needs both parsed opt-out data and at least one linked category.
            // Otherwise all five section views are hidden.
            if (optOutData != null && optOutData.linkedCategories.isNotEmpty()) {
                val linkedIds = optOutData.linkedCategories.map { it.id }.toSet()
                ContextValidator.initContextState(ctx, "ctx", ctx, ctx)
                // Linked ids are matched against the full stored group list, not the filtered main
                // list. Linked ids missing from the store give an empty section, which is hidden.
                val pcGroups = readPcGroups(getActiveProfilePreferences(ctx))
                val linkedArr = JSONArray()
                for (index in 0 until pcGroups.length()) {
                    val obj = pcGroups.optJSONObject(index)
                    if (obj != null && linkedIds.contains(obj.optString("groupId", ""))) linkedArr.put(obj)
                }
                if (linkedArr.length() == 0) {
                    globalOptOutSectionTopDivider.visibility = View.GONE
                    globalOptOutSectionHeader.visibility = View.GONE
                    globalOptOutSectionHeaderLineBreak.visibility = View.GONE
                    globalOptOutLinkedCategoryList.visibility = View.GONE
                    globalOptOutSectionBottomDivider.visibility = View.GONE
                } else {
                    globalOptOutSectionTopDivider.visibility = View.VISIBLE
                    globalOptOutSectionHeader.visibility = View.VISIBLE
                    globalOptOutSectionHeader.text = optOutData.mobileSectionHeader
                    ViewCompat.setAccessibilityHeading(globalOptOutSectionHeader, true)
                    val headerTextColor = uiProperty.sectionTitle.textColor
                    // The header reuses the section title color when one is set. Unlike the other
                    // color calls, this parseColor call has no fallback value.
                    if (headerTextColor != null && headerTextColor.length > 0) {
                        globalOptOutSectionHeader.setTextColor(ColorParser.parseColor(headerTextColor))
                    }
                    globalOptOutSectionHeaderLineBreak.visibility = View.VISIBLE
                    globalOptOutLinkedCategoryList.visibility = View.VISIBLE
                    globalOptOutSectionBottomDivider.visibility = View.VISIBLE

                    // A second adapter over only the linked groups. It takes the same PcData and
                    // the same kind of toggle handler as the main list.
                    val linkedCategoryAdapter =
                        headlessSdk?.let { sdk ->
                            PurposeListAdapter(
                                ctx,
                                sdk,
                                eventManager,
                                this,
                                otConfiguration,
                                linkedArr,
                                pcDataObj,
                                GlobalOptOutToggleHandler(this),
                            )
                        }
                    globalOptOutLinkedCategoryList.adapter = linkedCategoryAdapter
                }
            } else {
                globalOptOutSectionTopDivider.visibility = View.GONE
                globalOptOutSectionHeader.visibility = View.GONE
                globalOptOutSectionHeaderLineBreak.visibility = View.GONE
                globalOptOutLinkedCategoryList.visibility = View.GONE
                globalOptOutSectionBottomDivider.visibility = View.GONE
            }
        }

        // Powered by logo
        CmpUiUtils.showPoweredByLogo(otPoweredByLogo, otConfiguration, pcUiProperty)

        // Data-subject id views appear only for the string "true", in any letter case. Otherwise
        // all three texts, the copy icon and the divider are hidden. The timestamp views below are
        // bound either way.
        if (uiProperty.showDataSubjectId.equals("true", ignoreCase = true)) {
            bindDsIdView(uiProperty, dsIdTitle)
            bindDsIdView(uiProperty, dsIdDescription)
            bindDsIdView(uiProperty, dsId)
        } else {
            dsIdTitle.visibility = View.GONE
            dsId.visibility = View.GONE
            dsIdDescription.visibility = View.GONE
            copyDsID.visibility = View.GONE
            dsIdDivider.visibility = View.GONE
        }

        // Time stamp & time stamp title
        bindDsIdView(uiProperty, timeStampTitle)
        bindDsIdView(uiProperty, timeStamp)
    }

    /**
     * Positions 0 and -1 both mean the layout's default placement. Reordering runs only when at
     * least one button has some other position.
     */
    @RequiresApi(21)
    fun reorderButtons(
        allowAllBtnProperty: ButtonProperty,
        rejectAllBtnProperty: ButtonProperty,
        confirmChoicesBtnProperty: ButtonProperty,
    ) {
        val allowAllIndex = allowAllBtnProperty.position
        val rejectAllIndex = rejectAllBtnProperty.position
        val confirmChoiceIndex = confirmChoicesBtnProperty.position
        // Example: allow 0, reject -1, confirm 0 skips reordering. Allow 0, reject 0, confirm 11
        // reorders.
        if (!(allowAllIndex == 0 || allowAllIndex == -1) ||
            !(rejectAllIndex == 0 || rejectAllIndex == -1) ||
            !(confirmChoiceIndex == 0 || confirmChoiceIndex == -1)
        ) {
            try {
                OTLogger.debug("OTCMPPC", "Reordering PC buttons as per admin configuration")
                // Keys are positions, so a duplicate position overwrites the earlier button and
                // the dropped button is not added back to either layout. Example: allow 1, reject
                // 1, confirm 12 gives reject on top and confirm in the footer; allow is left in
                // neither layout.
                val buttonMap = HashMap<Int, Button>()
                buttonMap[allowAllIndex] = btnAllowAll
                buttonMap[rejectAllIndex] = btnRejectAll
                buttonMap[confirmChoiceIndex] = btnConfirmChoices

                // TreeMap sorts positions in ascending order, which fixes the add order within
                // each layout. Example: allow 2, reject 0, confirm 11 gives reject then allow on
                // top, and confirm in the footer.
                val reorderedButtons = TreeMap(buttonMap)

                // Both layouts are emptied first because a view can have only one parent. Adding a
                // button that is still attached elsewhere throws IllegalStateException.
                topButtonLyt.removeAllViews()
                footerLayout.removeAllViews()

                for (entry in reorderedButtons.entries) {
                    val position = entry.key
                    val button = entry.value

                    // Positions below 10 go to the top layout, the rest to the footer
                    if (position < 10) {
                        topButtonLyt.addView(button)
                    } else {
                        footerLayout.addView(button)
                    }
                }

                // When every button position is below 10, the footer is left empty: it is hidden but
                // keeps its space (INVISIBLE), and its elevation, background and padding are cleared so
                // no empty bar shows.
                if (allowAllIndex < 10 && rejectAllIndex < 10 && confirmChoiceIndex < 10) {
                    // INVISIBLE rather than GONE keeps the footer's space in the layout while the
                    // cleared elevation, background and padding remove its visible bar.
                    footerLayout.visibility = View.INVISIBLE
                    footerLayout.elevation = 0.0f
                    footerLayout.setBackgroundColor(Color.TRANSPARENT)
                    footerLayout.setPaddingRelative(0, 0, 0, 0)
                }
            } catch (e: Exception) {
                // On any failure the default arrangement is restored: allow and reject on top,
                // confirm in the footer, footer visible.
                OTLogger.error("OTCMPPC", "Reordering PC buttons failed, falling back to default:$e")
                topButtonLyt.removeAllViews()
                footerLayout.removeAllViews()
                topButtonLyt.addView(btnAllowAll)
                topButtonLyt.addView(btnRejectAll)
                footerLayout.addView(btnConfirmChoices)
                footerLayout.visibility = View.VISIBLE
            }
            return
        }
        OTLogger.debug("OTCMPPC", "Reordering PC buttons not required")
    }

    /**
     * A null color is passed on unchanged. The nav divider and the opt-out section dividers are
     * not recolored here.
     */
    override fun setSectionDividerColor() {
        val dividerColor = pcUiProperty?.lineBreakColor
        OTLogger.debug("OT_Automation", "setSectionDividerColor PC: $dividerColor")
        MobileDataUtils.setDividerColor(vendorListTopDivider, dividerColor)
        MobileDataUtils.setDividerColor(acceptButtonTopDivider, dividerColor)
        MobileDataUtils.setDividerColor(vendorSdkListSectionLineBreak, dividerColor)
        MobileDataUtils.setDividerColor(vendorListLinkLineBreak, dividerColor)
        MobileDataUtils.setDividerColor(preferenceListTitleTopDivider, dividerColor)
        MobileDataUtils.setDividerColor(preferenceListTopDivider, dividerColor)
        MobileDataUtils.setDividerColor(dsIdDivider, dividerColor)
    }

    /**
     * The logo box is half the screen width by one ninth of the screen height. Example: a 1080 by
     * 2340 px screen gives 540 by 260 px. It is centered, with a small top margin.
     */
    @SuppressLint("WrongConstant")
    override fun setupPcLogo() {
        val logoProperty = pcUiProperty?.logoProperty

        pcLogo.visibility = logoProperty?.visibility ?: View.GONE
        pcLogo.contentDescription = pcUiProperty?.logoProperty?.contentDescription
        if (logoProperty != null && logoProperty.visibility == View.VISIBLE) {
            val screenHeight = TextStyleHelper.getScreenDimension(requireActivity(), true)
            val logoWidth = TextStyleHelper.getScreenDimension(requireActivity(), false) / 2
            val logoHeight = screenHeight / 9
            val margin = resources.getDimensionPixelSize(R.dimen.ot_margin_very_small)
            val layoutParams =
                RelativeLayout.LayoutParams(logoWidth, logoHeight).apply {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    setMargins(0, margin, 0, 0)
                }
            pcLogo.layoutParams = layoutParams
            // In RTL the centered params are replaced by start-aligned ones with an end margin.
            if (RtlHelper.isRtlEnabled(requireContext())) {
                val layoutParamsRtl =
                    RelativeLayout.LayoutParams(logoWidth, logoHeight).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                        setMargins(
                            0,
                            margin,
                            resources.getDimensionPixelSize(R.dimen.ot_logo_margin),
                            0,
                        )
                    }
                pcLogo.layoutParams = layoutParamsRtl
            }

            // Online: the logo loads through a proxy URL if OTCustomConfigurator returns one, with
            // the original URL also passed and R.drawable.ic_ot as the placeholder. A malformed
            // logo URL only skips the proxy lookup and is logged.
            if (NetworkConnectivity.isNetworkConnected(requireContext())) {
                val pcLogoUrl = logoProperty.url
                var proxyLogoUrl: String? = null
                try {
                    proxyLogoUrl = OTCustomConfigurator.getProxyDomainURLString(OTProxyType.PCLogo(URL(pcLogoUrl)))
                } catch (e: MalformedURLException) {
                    OTLogger.error("OTCMPPC", "Error while fetching PC Logo using proxy" + e.message)
                }
                ImageLoader.loadImage(
                    R.drawable.ic_ot,
                    10000,
                    pcLogo,
                    proxyLogoUrl,
                    pcLogoUrl,
                    "Preference Center",
                )
            } else if ((CmpConfig.isCmpReady(requireContext()) ||
                    hasOfflineData(requireContext())) &&
                otConfiguration?.pcLogo != null
            ) {
                // Offline: the host's drawable is used only when CMP is ready or offline data
                // exists and OTConfiguration holds a pcLogo. Otherwise the view keeps its layout
                // drawable.
                OTLogger.debug("OTCMPPC", "Device offline. Loading offline logo for PC.")
                pcLogo.setImageDrawable(otConfiguration?.pcLogo)
            }
        }
    }

    /**
     * Unlike bindTextView, an empty text does not hide the button. Its visibility always follows
     * config. Text color falls back to gray.
     */
    @SuppressLint("WrongConstant")
    fun bindButton(
        buttonProperty: ButtonProperty,
        button: Button,
    ) {
        // Visibility is set here before reorderButtons and the button color getters read the same
        // properties.
        button.text = buttonProperty.text
        button.visibility = buttonProperty.visibility

        if (!buttonProperty.textColor.isNullOrEmpty()) {
            button.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, buttonProperty.textColor))
        }

        if (!StringUtils.isNullOrEmpty(buttonProperty.fontProperty.fontSize)) {
            button.textSize = buttonProperty.fontProperty.fontSize?.toFloat() ?: 16.0f
        }

        if (uiHelper != null) {
            button.applyFont(buttonProperty.fontProperty, otConfiguration)
        }

        context?.let { ctx ->
            TextStyleHelper.applyButtonStyle(
                ctx,
                button,
                buttonProperty,
                buttonProperty.backgroundColor,
                buttonProperty.borderColor,
            )
        }
    }

    /**
     * Each view is matched by identity to its own TextProperty. A view that is none of the five is
     * left unchanged, but the copy icon's description is set on every call.
     */
    fun bindDsIdView(
        uiProperty: PcUiProperty,
        textView: TextView,
    ) {
        when (textView) {
            dsIdTitle -> bindTextView(textView, uiProperty.dsIdTitleTextProperty)
            dsIdDescription -> bindTextView(textView, uiProperty.dsIdDescriptionTextProperty)
            dsId -> {
                bindTextView(textView, uiProperty.dsIdTextProperty)
                // After binding, the text becomes the SDK's current active profile. bindTextView
                // may already have hidden the view if its configured text was empty.
                dsId.text = headlessSdk?.currentActiveProfile
            }
            timeStampTitle -> bindTextView(textView, uiProperty.timeStampTitleTextProperty)
            timeStamp -> bindTextView(textView, uiProperty.timeStampTextProperty)
        }

        copyDsID.contentDescription = uiProperty.copyDsIdProperty.voiceOverText
    }

    /**
     * Saves the pending toggles under the confirm label, sends the event and a custom event, then
     * dismisses with code 1 as a non-close action.
     */
    override fun confirmChoices() {
        headlessSdk?.saveConsent("Preference Center - Confirm")
        if (uiHelper != null) {
            EventHelper.sendEvent(ConsentEvent(10), eventManager)
        }
        sendCustomEvent("Preference Center - Confirm")
        dismissWithAction(1, false)
    }

    /**
     * Same sequence as confirmChoices, with its own label and event code.
     */
    override fun rejectAll() {
        headlessSdk?.saveConsent("Preference Center - Reject All")
        if (uiHelper != null) {
            EventHelper.sendEvent(ConsentEvent(9), eventManager)
        }
        sendCustomEvent("Preference Center - Reject All")
        dismissWithAction(1, false)
    }

    /**
     * retainInstance keeps this object across configuration changes, so headlessSdk, eventManager
     * and the child fragment references survive a rotation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        val ctx = context
        if (MobileDataUtils.isFeatureEnabled(context, "OT_PC") && ctx != null) {
            // Snapshot of the current consent state for change tracking in this session
            GlobalOptOutDSARManager.startSession(context)
            val appContext = ctx.applicationContext
            // Created only once, from the application context, so a retained instance keeps its
            // SDK.
            if (appContext != null && headlessSdk == null) {
                headlessSdk = OTPublishersHeadlessSDK(appContext)
            }
        }
        MobileDataUtils.setupFragment(this, activity, "OT_PC")
    }

    /**
     * Binds every lateinit view. uiHelper is set before inflation, which marks the rendering
     * helpers as ready to run.
     */
    @RequiresApi(21)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val ctx = context ?: return view
        // From here on, fonts, HTML text and event sends are active.
        uiHelper = TextStyleHelper()
        val rootView = TextStyleHelper.inflateView(ctx, inflater, container, R.layout.fragment_ot_pc)
        if (rootView != null) {
            recyclerView = rootView.findViewById(R.id.preferences_list)
            // Nested scrolling is off so the list does not take scroll gestures from its parent.
            // The opt-out list below does the same but sets hasFixedSize to false.
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.isNestedScrollingEnabled = false
            preferenceCenter = rootView.findViewById(R.id.pc_layout)
            footerLayout = rootView.findViewById(R.id.footer_layout)
            topButtonLyt = rootView.findViewById(R.id.allow_all_layout)
            mainText = rootView.findViewById(R.id.main_text)
            preferenceCenterPreferencesText = rootView.findViewById(R.id.preferences_header)
            btnConfirmChoices = rootView.findViewById(R.id.btn_confirm_choices)
            mainInfoText = rootView.findViewById(R.id.main_info_text)
            closePrefCenter = rootView.findViewById(R.id.close_pc)
            closeTextView = rootView.findViewById(R.id.close_pc_text)
            closeTextButtonView = rootView.findViewById(R.id.close_pc_button)
            vendorSdkListSectionTitle = rootView.findViewById(R.id.ot_pc_vendor_sdk_list_section_header)
            showSdkList = rootView.findViewById(R.id.view_all_sdks)
            vendorSdkListSectionLineBreak = rootView.findViewById(R.id.ot_pc_vendor_sdk_list_header_line_break)
            vendorListLinkLineBreak = rootView.findViewById(R.id.ot_pc_vendor_list_line_break)
            showVendorsList = rootView.findViewById(R.id.view_all_vendors)
            btnRejectAll = rootView.findViewById(R.id.btn_reject_PC)
            btnAllowAll = rootView.findViewById(R.id.btn_allow_all)
            cookiePolicyLink = rootView.findViewById(R.id.cookie_policy_link)
            pcLogo = rootView.findViewById(R.id.pc_logo)
            copyDsID = rootView.findViewById(R.id.text_copy)
            vendorListTopDivider = rootView.findViewById(R.id.ot_pc_vendor_sdk_list_section_divider)
            globalOptOutSectionTopDivider = rootView.findViewById(R.id.ot_pc_global_optout_section_top_divider)
            globalOptOutSectionHeader = rootView.findViewById(R.id.ot_pc_global_optout_section_header)
            globalOptOutSectionHeaderLineBreak =
                rootView.findViewById(R.id.ot_pc_global_optout_section_header_line_break)
            globalOptOutLinkedCategoryList = rootView.findViewById(R.id.ot_pc_global_optout_linked_category_list)
            globalOptOutLinkedCategoryList.setHasFixedSize(false)
            globalOptOutLinkedCategoryList.layoutManager = LinearLayoutManager(activity)
            globalOptOutLinkedCategoryList.isNestedScrollingEnabled = false
            globalOptOutSectionBottomDivider = rootView.findViewById(R.id.ot_pc_global_optout_section_bottom_divider)
            dsIdDivider = rootView.findViewById(R.id.dsId_divider)
            acceptButtonTopDivider = rootView.findViewById(R.id.ot_pc_allow_all_layout_top_divider)
            preferenceListTitleTopDivider = rootView.findViewById(R.id.ot_pc_preferences_header_top_divider)
            preferenceListTopDivider = rootView.findViewById(R.id.ot_pc_preferences_list_top_divider)
            navDivider = rootView.findViewById(R.id.pc_title_divider)
            dsIdTitle = rootView.findViewById(R.id.dsid_title)
            dsId = rootView.findViewById(R.id.dsid)
            timeStamp = rootView.findViewById(R.id.time_stamp)
            timeStampTitle = rootView.findViewById(R.id.time_stamp_title)
            dsIdDescription = rootView.findViewById(R.id.dsid_description)
            otPoweredByLogo = rootView.findViewById(R.id.view_powered_by_logo)
            progressBar = rootView.findViewById(R.id.progress_circular_pc)

            // Footer padding is adjusted once, before reorderButtons may later clear it.
            if (uiHelper != null) {
                TextStyleHelper.adjustFooterPadding(footerLayout, requireContext())
            }

            // All these views share one listener, and onClick branches on the view id.
            btnAllowAll.setOnClickListener(this)
            closePrefCenter.setOnClickListener(this)
            closeTextView.setOnClickListener(this)
            closeTextButtonView.setOnClickListener(this)
            btnConfirmChoices.setOnClickListener(this)
            btnRejectAll.setOnClickListener(this)
            cookiePolicyLink.setOnClickListener(this)
            showVendorsList.setOnClickListener(this)
            showSdkList.setOnClickListener(this)
            copyDsID.setOnClickListener(this)
        }
        return rootView
    }

    /**
     * Picks one of three paths: restore from cache, fetch from the network with a progress bar, or
     * render or dismiss from cached data. super is called at the end of each path that returns
     * here.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        val ctx = context
        if (ctx != null) {
            val prefs = getActiveProfilePreferences(ctx)

            // When a fetch is needed, a restored instance with cached data renders at once.
            // Otherwise the progress bar shows and the pending work is retried, with the result
            // delivered to otCallback.
            if (CmpConfig.isPcDataFetchRequired(ctx)) {
                val cachedPcData = prefs.getString("OT_CMP_PC_DATA", "")

                // Prevents a second network call after recreation when usable data is already
                // stored.
                if (savedInstanceState != null && !cachedPcData.isNullOrEmpty()) {
                    OTLogger.log("OTCMP", Log.DEBUG, "OTCMPPCFragment: Restored with cached PC data — skipping network call")
                    progressBar.visibility = View.GONE
                    preferenceCenter.visibility = View.VISIBLE
                    setupPreferenceCenter(prefs, view)
                    // super is called before the early return so the base class gets the same call
                    // as on the normal path.
                    super.onViewCreated(view, savedInstanceState)
                    return
                }

                val otCallback =
                    object : OTCallback {
                        override fun onSuccess(otSuccessResponse: OTResponse) {
                            val hostActivity = activity
                            // The UI is updated only while the fragment is added and resumed and
                            // the host is not finishing. If it is skipped, onResume recovers once
                            // isPcDataFetchRequired reports false.
                            if (isAdded && isResumed && hostActivity != null && !hostActivity.isFinishing) {
                                val currentView = this@PreferenceCenterFragment.view ?: return
                                progressBar.visibility = View.GONE
                                preferenceCenter.visibility = View.VISIBLE
                                // Clears OT_CMP_PC_DATA_FETCH_REQUIRED in the active profile store
                                // so the flag no longer reads as set.
                                prefs.edit()
                                    .putBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", false)
                                    .apply()
                                // The check uses the SDK's preference center data, while
                                // setupPreferenceCenter reads OT_CMP_PC_DATA from prefs.
                                if (!JsonUtils.isNullOrEmpty(headlessSdk?.preferenceCenterData)) {
                                    setupPreferenceCenter(prefs, currentView)
                                } else {
                                    // With no data the sheet is dismissed allowing state loss.
                                    // handleMissingPcData is posted to the view's queue, so it
                                    // runs after this callback returns.
                                    dismissAllowingStateLoss()
                                    this@PreferenceCenterFragment.view?.post {
                                        context?.let {
                                            CmpConfig.handleMissingPcData(it, this@PreferenceCenterFragment)
                                        }
                                    }
                                }
                                return
                            }
                            OTLogger.log("OTCMP", Log.DEBUG, "OTCMPPCFragment: Fragment not in valid state, skipping UI update")
                        }

                        // Unlike onSuccess, this does not require the fragment to be resumed. It
                        // falls back to cached data, or else dismisses and hands over to
                        // handleMissingPcData.
                        override fun onFailure(otErrorResponse: OTResponse) {
                            val hostActivity = activity
                            if (isAdded && hostActivity != null && !hostActivity.isFinishing) {
                                // A malformed stored map or PC data throws JSONException here
                                // instead of reaching the fallback.
                                val offlinePcData = readPcData(getActiveProfilePreferences(ctx))

                                if (!JsonUtils.isNullOrEmpty(offlinePcData)) {
                                    OTLogger.log(
                                        "OTCMP",
                                        Log.INFO,
                                        "OTCMPPCFragment: Network fetch failed. Falling back to cached/offline PC data.",
                                    )
                                    val currentView = this@PreferenceCenterFragment.view ?: return
                                    progressBar.visibility = View.GONE
                                    preferenceCenter.visibility = View.VISIBLE
                                    setupPreferenceCenter(prefs, currentView)
                                } else {
                                    OTLogger.log(
                                        "OTCMP",
                                        Log.WARN,
                                        "OTCMPPCFragment: Network fetch failed and no cached data available.",
                                    )
                                    // The progress bar is touched only while a view exists.
                                    if (this@PreferenceCenterFragment.view != null) {
                                        progressBar.visibility = View.GONE
                                    }
                                    dismissAllowingStateLoss()
                                    this@PreferenceCenterFragment.view?.post {
                                        context?.let {
                                            CmpConfig.handleMissingPcData(it, this@PreferenceCenterFragment)
                                        }
                                    }
                                }
                                return
                            }
                            OTLogger.log(
                                "OTCMP",
                                Log.DEBUG,
                                "OTCMPPCFragment: Fragment not in valid state, skipping error handling",
                            )
                        }
                    }

                // The progress bar replaces the content before the retry starts.
                // CmpApiCallbackWrapper receives the environment and the SDK and forwards the
                // outcome to otCallback. viewLifecycleOwner is passed along with it.
                progressBar.visibility = View.VISIBLE
                preferenceCenter.visibility = View.GONE
                val dataFetcher = CmpConsentRetry(ctx)
                dataFetcher.retryPendingWork(
                    ctx,
                    viewLifecycleOwner,
                    CmpApiCallbackWrapper(dataFetcher, CmpConfig.environment, headlessSdk, otCallback),
                )
            } else {
                // No fetch needed: render from the cache, or dismiss without calling
                // handleMissingPcData.
                ContextValidator.initContextState(ctx, "ctx", ctx, ctx)
                val pcData = readPcData(getActiveProfilePreferences(ctx))
                if (!JsonUtils.isNullOrEmpty(pcData)) {
                    OTLogger.log("OTCMP", Log.DEBUG, "OTCMPPCFragment: PC data available. Rendering UI.")
                    progressBar.visibility = View.GONE
                    preferenceCenter.visibility = View.VISIBLE
                    setupPreferenceCenter(prefs, view)
                } else {
                    OTLogger.log("OTCMP", Log.WARN, "OTCMPPCFragment: No PC/Vendor data available. Dismissing UI.")
                    progressBar.visibility = View.GONE
                    dismissAllowingStateLoss()
                }
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Recovers from a fetch result skipped while paused. A visible progress bar together with no
     * fetch required means data has arrived, so the screen is redrawn.
     */
    override fun onResume() {
        super.onResume()
        val ctx = context ?: return
        // A bar that is already hidden means rendering already happened, so no second setup runs.
        if (progressBar.visibility == View.VISIBLE && !CmpConfig.isPcDataFetchRequired(ctx)) {
            OTLogger.log("OTCMP", Log.DEBUG, "OTCMPPCFragment: Recovering from background - data available, hiding progress bar")
            progressBar.visibility = View.GONE
            preferenceCenter.visibility = View.VISIBLE
            val prefs = getActiveProfilePreferences(ctx)
            view?.let { setupPreferenceCenter(prefs, it) }
        }
    }

    /**
     * The show listener is attached here because the BottomSheetDialog exists only after super
     * creates it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { di -> onDialogShown(this, dialog, di) }
        return dialog
    }

    /**
     * Every path that saves or discards consent ends in dismissWithAction: code 1 for saves, and
     * code 2 with the close flag for the close controls.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // Saves under the allow-all label with no opt-out check, then sends events and
            // dismisses with code 1.
            R.id.btn_allow_all -> {
                headlessSdk?.saveConsent("Preference Center - Allow All")
                if (uiHelper != null) {
                    EventHelper.sendEvent(ConsentEvent(8), eventManager)
                }
                sendCustomEvent("Preference Center - Allow All")
                dismissWithAction(1, false)
            }

            R.id.btn_confirm_choices -> {
                val ctx = context
                val optOutData = if (ctx != null) loadGlobalOptOutData(ctx) else null
                // The opt-out flow runs only when linked categories exist and at least one is
                // opted out locally, meaning getPurposeConsentLocal returns 0.
                if (ctx != null && optOutData != null && optOutData.linkedCategories.isNotEmpty()) {
                    // Linked categories the user has opted out of in this session
                    val optedOutIds =
                        ArrayList(
                            optOutData.linkedCategories
                                .filter { headlessSdk?.getPurposeConsentLocal(it.id) == 0 }
                                .map { it.id },
                        )
                    if (optedOutIds.isNotEmpty()) {
                        val savedDsarApiResponse = GlobalOptOutDSARManager.getSavedDsarResponse(ctx)
                        val hasChanged = GlobalOptOutDSARManager.hasCategoryChangedFromOnToOff(optedOutIds, ctx)
                        val shouldShow = GlobalOptOutDSARManager.shouldShowGlobalOptOutUi(ctx)
                        // The first match wins. A dialog is shown when no DSAR response is saved,
                        // or when a category went from on to off, in both cases only while the
                        // prompt is on. A successful DSAR confirms directly. A pending DSAR defers
                        // the save. Otherwise a dialog is shown if the prompt is on, and the
                        // choices are confirmed if not.
                        when {
                            savedDsarApiResponse == null && shouldShow ->
                                showGlobalOptOutDialog(optOutData, "Preference Center - Confirm", optedOutIds)
                            hasChanged && shouldShow ->
                                showGlobalOptOutDialog(optOutData, "Preference Center - Confirm", optedOutIds)
                            GlobalOptOutDSARManager.isDsarSuccessful(optedOutIds) -> confirmChoices()
                            GlobalOptOutDSARManager.isDsarPending(optedOutIds) -> {
                                // Pending: the current state is stored and the consent save is
                                // deferred through saveDeferredConsent. Events and the dismiss run
                                // as in confirmChoices, but saveConsent is not called.
                                headlessSdk?.saveCurrentConsentState()
                                GlobalOptOutDSARManager.saveDeferredConsent(
                                    ctx,
                                    optedOutIds,
                                    "Preference Center - Confirm",
                                )
                                if (uiHelper != null) {
                                    EventHelper.sendEvent(ConsentEvent(10), eventManager)
                                }
                                sendCustomEvent("Preference Center - Confirm")
                                dismissWithAction(1, false)
                            }
                            shouldShow -> showGlobalOptOutDialog(optOutData, "Preference Center - Confirm", optedOutIds)
                            else -> confirmChoices()
                        }
                        return
                    }
                }
                confirmChoices()
            }

            // Discards pending toggles before the event, then dismisses with code 2 as a close
            // action, which triggers the opt-out bookkeeping in dismissWithAction.
            R.id.close_pc, R.id.close_pc_text, R.id.close_pc_button -> {
                headlessSdk?.resetUpdatedConsent()
                if (uiHelper != null) {
                    EventHelper.sendEvent(ConsentEvent(6), eventManager)
                }
                dismissWithAction(2, true)
            }

            // Unlike confirm, this uses every linked id, not only the opted-out ones. With no
            // context, nothing happens.
            R.id.btn_reject_PC -> {
                val ctx = context
                if (ctx != null) {
                    val optOutData = loadGlobalOptOutData(ctx)
                    if (optOutData != null && optOutData.linkedCategories.isNotEmpty()) {
                        // The when below has the same order and outcomes as the confirm branch,
                        // with rejectAll as the direct path.
                        val linkedIds = ArrayList(optOutData.linkedCategories.map { it.id })
                        val savedDsarApiResponse = GlobalOptOutDSARManager.getSavedDsarResponse(ctx)
                        val hasChanged = GlobalOptOutDSARManager.hasCategoryChangedFromOnToOff(linkedIds, ctx)
                        val shouldShow = GlobalOptOutDSARManager.shouldShowGlobalOptOutUi(ctx)
                        when {
                            savedDsarApiResponse == null && shouldShow ->
                                showGlobalOptOutDialog(optOutData, "Preference Center - Reject All", linkedIds)
                            hasChanged && shouldShow ->
                                showGlobalOptOutDialog(optOutData, "Preference Center - Reject All", linkedIds)
                            GlobalOptOutDSARManager.isDsarSuccessful(linkedIds) -> rejectAll()
                            GlobalOptOutDSARManager.isDsarPending(linkedIds) -> {
                                headlessSdk?.saveCurrentConsentState()
                                GlobalOptOutDSARManager.saveDeferredConsent(
                                    ctx,
                                    linkedIds,
                                    "Preference Center - Reject All",
                                )
                                if (uiHelper != null) {
                                    EventHelper.sendEvent(ConsentEvent(9), eventManager)
                                }
                                sendCustomEvent("Preference Center - Reject All")
                                dismissWithAction(1, false)
                            }
                            shouldShow -> showGlobalOptOutDialog(optOutData, "Preference Center - Reject All", linkedIds)
                            else -> rejectAll()
                        }
                    } else {
                        rejectAll()
                    }
                }
            }

            // && binds tighter than ||, so this returns when the fragment is already added or
            // there is no activity. A null fragment with an activity passes the check and is
            // skipped below.
            R.id.view_all_vendors -> {
                val fragment = vendorListFragment
                if (fragment != null && fragment.isAdded || activity == null) {
                    OTLogger.log(
                        "OTCMPPC",
                        Log.ERROR,
                        "Show Vendors: Fragment already added or getActivity() returned null",
                    )
                    return
                }

                // A fresh bundle replaces any earlier arguments, so the list always opens
                // unfiltered from here.
                val bundle = Bundle()
                bundle.putBoolean("IS_FILTERED_VENDOR_LIST", false)
                vendorListFragment?.arguments = bundle

                val vendorFragment = vendorListFragment
                // Registers this fragment so the vendor list can call onActionPerformed with its
                // action code.
                vendorFragment?.filterActionListener = this
                if (vendorFragment != null) {
                    MobileDataUtils.showFragment(requireActivity(), vendorFragment, "OT_VENDOR_LIST")
                }
                if (uiHelper != null) {
                    EventHelper.sendEvent(ConsentEvent(12), eventManager)
                }
            }

            // Nothing happens when there is no policy URL or no context.
            R.id.cookie_policy_link -> {
                val url = pcUiProperty?.policyLink?.url
                val ctx = context
                if (url != null && ctx != null) {
                    StringUtils.openUrl(ctx, url)
                }
            }

            R.id.text_copy -> {
                context?.let {
                    TextStyleHelper.copyToClipboard(it, dsId, pcUiProperty?.dsIdCopyMessage)
                }
            }

            // The SDK list receives the stored group ids, the opt-out visibility string and the
            // always-active text and color as arguments.
            R.id.view_all_sdks -> {
                val fragment = sdkListFragment
                if (fragment != null && fragment.isAdded || activity == null) {
                    OTLogger.log(
                        "OTCMPPC",
                        Log.ERROR,
                        "renderSDKListFragment: Fragment already added or getActivity() returned null",
                    )
                    return
                }
                val bundleSdkList = Bundle()
                context?.let { ctx ->
                    ContextValidator.initContextState(ctx, "ctx", ctx, ctx)
                    val pcGroups = readPcGroups(getActiveProfilePreferences(ctx))
                    GroupIdUtils.getGroupIds(pcGroups).isEmpty()
                    // The group id list is passed in its string form under OT_GROUP_ID_LIST.
                    bundleSdkList.putString("OT_GROUP_ID_LIST", GroupIdUtils.getGroupIds(pcGroups).toString())
                }
                // Null values are stored as null entries when pcUiProperty is missing.
                bundleSdkList.putString("sdkLevelOptOutShow", pcUiProperty?.sdkLevelOptOutShow)

                val alwaysActiveTextProperty = pcUiProperty?.alwaysActiveStatus
                bundleSdkList.putString("ALWAYS_ACTIVE_TEXT", alwaysActiveTextProperty?.text)
                bundleSdkList.putString("ALWAYS_ACTIVE_TEXT_COLOR", alwaysActiveTextProperty?.textColor)
                sdkListFragment?.let {
                    it.arguments = bundleSdkList
                    MobileDataUtils.showFragment(requireActivity(), it, "OT_SDK_LIST")
                }
            }
        }
    }

    /**
     * Dismisses first. If a listener is set, it gets the code. Otherwise, only a close action
     * continues: it may re-enable the opt-out prompt, sends the close event and ends the session.
     * A non-close action without a listener does nothing after the dismiss.
     */
    fun dismissWithAction(
        action: Int,
        isCloseAction: Boolean,
    ) {
        // dismiss() runs before the listener, so the listener sees the sheet already closing.
        dismiss()
        val listener = actionListener
        if (listener != null) {
            listener.onAction(action)
        } else if (isCloseAction) {
            val ctx = context
            val optOutData = if (ctx != null) loadGlobalOptOutData(ctx) else null
            if (ctx != null && optOutData != null && optOutData.linkedCategories.isNotEmpty()) {
                val linkedIds = optOutData.linkedCategories.map { it.id }
                val shouldShow = GlobalOptOutDSARManager.shouldShowGlobalOptOutUi(ctx)
                // An enabled linked category re-enables the global opt-out prompt
                val hasEnabledCategory = linkedIds.any { headlessSdk?.getConsentStatusForGroupId(it) == 1 }
                // Example: the prompt is off and one linked category has status 1, so the prompt
                // is turned back on. All linked categories at 0 leave it off.
                if (hasEnabledCategory && !shouldShow) {
                    GlobalOptOutDSARManager.setShouldShowGlobalOptOutUi(ctx, true)
                    OTLogger.log(
                        "OTCMPPC",
                        Log.DEBUG,
                        "PC close: Reset shouldShowGlobalOptOutUI to true as linked category is enabled",
                    )
                }
            }
            // The close event and the session end happen even when there is no opt-out data.
            sendCustomEvent("Preference Center - Close")
            GlobalOptOutDSARManager.endSession()
        }
    }

    /**
     * Code 1 dismisses as a save. Code 3 replaces the vendor list fragment with a fresh instance
     * that gets the same SDK. Any other code is ignored.
     */
    override fun onActionPerformed(action: Int) {
        if (action == 1) {
            dismissWithAction(action, false)
        }
        if (action == 3) {
            val vendorFragment = VendorListFragment.newInstance(eventManager, otConfiguration)
            vendorListFragment = vendorFragment
            headlessSdk?.let { vendorFragment.headlessSdk = it }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the dialog setup after rotation, only once the view exists. It relies on
        // bottomSheetDialog having been stored by onDialogShown.
        if (uiHelper != null) {
            MobileDataUtils.setupDialog(activity, bottomSheetDialog)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Events are dropped once the fragment goes; the retained instance keeps them across a
        // rotation. Every send path passes this possibly-null manager.
        eventManager = null
    }

    /**
     * Sends event 17 carrying the action label. Like the other events, it is sent only after the
     * view has been created, and it is lost once eventManager is null.
     */
    fun sendCustomEvent(eventAction: String) {
        val consentEvent = ConsentEvent(17).apply { this.eventAction = eventAction }
        if (uiHelper != null) {
            EventHelper.sendEvent(consentEvent, eventManager)
        }
    }

    /**
     * The color follows the first visible button among accept, reject and confirm. If none is
     * visible, the reject button's color is still used. Example: accept hidden and reject visible
     * gives the reject button's color.
     */
    fun getButtonBackgroundColor(): String? {
        val pcUiProp = pcUiProperty ?: return null
        return when {
            isButtonVisible(pcUiProp.acceptAllButton) -> pcUiProp.acceptAllButton.backgroundColor
            isButtonVisible(pcUiProp.rejectAllButton) -> pcUiProp.rejectAllButton.backgroundColor
            isButtonVisible(pcUiProp.confirmMyChoiceButton) -> pcUiProp.confirmMyChoiceButton.backgroundColor
            else -> pcUiProp.rejectAllButton.backgroundColor
        }
    }

    /**
     * Same selection as getButtonBackgroundColor, so the submit text and background colors come
     * from the same button.
     */
    fun getButtonTextColor(): String? {
        val pcUiProp = pcUiProperty ?: return null
        return when {
            isButtonVisible(pcUiProp.acceptAllButton) -> pcUiProp.acceptAllButton.textColor
            isButtonVisible(pcUiProp.rejectAllButton) -> pcUiProp.rejectAllButton.textColor
            isButtonVisible(pcUiProp.confirmMyChoiceButton) -> pcUiProp.confirmMyChoiceButton.textColor
            else -> pcUiProp.rejectAllButton.textColor
        }
    }

    /**
     * Submit goes to PreferenceConfirmCallback with the ids and label. Cancel and close each get a
     * PreferenceChoiceHandler with the label. Dismiss does nothing.
     */
    fun showGlobalOptOutDialog(
        optOutData: GlobalOptOutData,
        eventAction: String,
        categoryIds: ArrayList<String>,
    ) {
        // The title comes from the first linked category, which may not be among categoryIds.
        // "Global Opt-Out" is used when the list is empty or the name is null.
        val title = optOutData.linkedCategories.firstOrNull()?.groupName ?: "Global Opt-Out"

        GlobalOptOutDialog.show(
            parentFragmentManager,
            GlobalOptOutDialog.GlobalOptOutConfig(
                title,
                optOutData.instructionalMessage,
                optOutData.cancelButtonText,
                optOutData.submitButtonText,
                optOutData.emailFieldPlaceholderText,
                optOutData.closeButtonText,
                pcUiProperty?.backgroundColor,
                pcUiProperty?.headerTitle?.textColor,
                submitButtonBgColor = getButtonBackgroundColor(),
                submitButtonTextColor = getButtonTextColor(),
                titleTextProperty = pcUiProperty?.headerTitle?.takeIf { TextPropertyExtensions.hasValidStyling(it) },
                descriptionTextProperty =
                    pcUiProperty?.sectionDescription?.takeIf { TextPropertyExtensions.hasValidStyling(it) },
                otConfiguration = otConfiguration,
                onSubmit = PreferenceConfirmCallback(this, optOutData, eventAction, categoryIds),
                onCancel = PreferenceChoiceHandler(this, eventAction),
                onClose = PreferenceChoiceHandler(this, eventAction),
                onDismiss = NoOpAction,
            ),
        )
    }

    /**
     * Changes the given TextProperty: empty text sets its visibility to GONE in the shared
     * PcUiProperty, so later renders of the same property also stay hidden.
     */
    fun bindTextView(
        textView: TextView,
        textProperty: TextProperty,
    ) {
        textView.visibility = textProperty.visibility

        // Without text the view stays hidden, whatever the configured visibility
        if (textProperty.text.isNullOrEmpty()) {
            textView.visibility = View.GONE
            textProperty.visibility = View.GONE
        }

        // Hidden views keep their old text and style, because nothing below runs for them.
        if (textProperty.visibility != View.VISIBLE) return

        val ctx = context
        // HTML text is set only after the view has been created. Before that the view keeps its
        // layout text.
        if (ctx != null && uiHelper != null) {
            TextStyleHelper.setHtmlText(ctx, textView, textProperty.text)
        }

        if (!textProperty.textColor.isNullOrEmpty()) {
            textView.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, textProperty.textColor))
        }

        TextViewExtensions.applyTextAlignment(textView, textProperty.textAlignment)

        if (!StringUtils.isNullOrEmpty(textProperty.fontProperty.fontSize)) {
            // The size is read in sp. The 12sp default applies only when fontSize is null at the
            // time of reading.
            textView.textSize = textProperty.fontProperty.fontSize?.toFloat() ?: 12.0f
        }

        if (uiHelper != null) {
            textView.applyFont(textProperty.fontProperty, otConfiguration)
        }
    }
}
