/*
 * Runs the TV consent flow in a full-screen bottom sheet dialog that cannot be cancelled. A
 * banner, a preference center and vendor-list dialogs are swapped in and out through the child
 * fragment manager. Child screens report button presses to onButtonAction as integer codes. Each
 * code either saves consent through saveConsentAndTriggerUiEvents or moves to another screen, and
 * currentStep records which screen is active. Reject-all and confirm saves can first detour
 * through a global opt-out dialog, chosen from the stored opt-out data and request state. Every
 * save ends in saveConsentAndDismiss, which saves on a background thread and closes the sheet.
 * Opening the vendor list from the banner may first fetch preference-center data, falling back to
 * cached data if the fetch fails. startMode and otConfig are read in onCreate, and an sdk assigned
 * before then is kept, so callers set these before the fragment is created.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.ThemeUtils
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.CmpUiPropertyParser
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.api.CmpApiCallbackWrapper
import com.lansano.otpublishers.headless.cmp.api.CmpConsentRetry
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutTVDialog
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDialog.GlobalOptOutConfig
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData
import com.lansano.otpublishers.headless.cmp.ui.helper.EventHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.cmp.ui.tv.PcDataLoader
import com.lansano.otpublishers.headless.cmp.ui.tv.datautils.DataUtils
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.lansano.otpublishers.headless.Public.Response.OTResponse

/**
 * Implements PreferenceCenterFragment.ActionListener, so the banner, preference center and
 * vendor-list children call back into this fragment through onButtonAction,
 * onPreferenceCenterSaved and setFocusedButton.
 */
class TvContainerFragment : BottomSheetDialogFragment(), PreferenceCenterFragment.ActionListener {
    /**
     * Set in the dialog's show listener and again by setupFullHeight, so it stays null until the
     * dialog has been shown; every use before then is null-safe.
     */
    var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    var bottomSheetLayout: FrameLayout? = null
    /**
     * Captured from the show listener; onConfigurationChanged passes it to setupFullHeight, which
     * builds a throwaway dialog if it is still null.
     */
    var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Taken from activity in onCreate; when it is null, the data fetch, the global opt-out checks
     * and the onResume recovery are all skipped.
     */
    var hostActivity: FragmentActivity? = null
    /**
     * Created in onCreate only when nothing was assigned beforehand; showPreferenceCenter and
     * saveConsentAndDismiss dereference it with !!, so they need it to be set.
     */
    var sdk : OTPublishersHeadlessSDK? = null
    @JvmField
    var eventListener: EventCallback? = null
    /**
     * 0 opens the banner first; any other value opens the preference center directly without
     * consent text. The value is also copied to DataUtils in onCreate.
     */
    var startMode : Int = 0
    /**
     * Created in onCreateView; sends guarded by a null check on it are skipped until the view has
     * been created.
     */
    var uiEventHelper: TextStyleHelper? = null
    // Screen currently shown; 0 is the banner, 1 the preference center
    var currentStep : Int = 0
    /**
     * Stays null when startMode is not 0, so the progress-bar and focus calls on it do nothing in
     * that mode.
     */
    var bannerFragment : OTBannerTVFragment? = null
    /**
     * Replaced by a new instance each time showPreferenceCenter runs.
     */
    var preferenceCenterFragment : PreferenceCenterFragment? = null
    /**
     * Passed on to the banner, the preference center, the vendor list and the global opt-out
     * dialog config.
     */
    var otConfig : OTConfiguration? = null

    companion object {
        @JvmField
        var tvInstanceCount = 0
        
        /**
         * Reads the global opt-out data, or returns null if it cannot be parsed.
         */
        @JvmStatic
        fun getGlobalOptOutData(activity: FragmentActivity): GlobalOptOutData? {
            // Any exception thrown while parsing is logged and turned into null, so callers treat
            // unreadable data the same as having no opt-out data.
            return try {
                val globalOptOutData = GlobalOptOutData.GlobalOptOutDataParser.fromSavedConfig(activity)

                // Reports "enabled" only when the linked category list is present and non-empty,
                // which is the same test the callers use before showing any opt-out UI.
                OTLogger.debug(
                    "OTCMP",
                    "getGlobalOptOutData: Global opt-out enabled = ${globalOptOutData?.linkedCategories?.isNotEmpty() == true}"
                )
                globalOptOutData
            } catch (e: Exception) {
                OTLogger.error("OTCMP", "Error parsing global opt-out data: ${e.message}")
                null
            }
        }
    }

    /**
     * Returns false for every key, so the dialog's own key handling still runs; the back key
     * cannot dismiss the sheet because the show listener makes it non-cancelable.
     */
    private fun onDialogKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Returning true would consume the key event.
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hostActivity = activity
        // Keeps an sdk injected before onCreate; otherwise builds one from the fragment's context.
        if (hostActivity != null && sdk == null) {
            sdk = OTPublishersHeadlessSDK(requireContext())
        }
        MobileDataUtils.setupFragment(this,
            activity, "OT_TV_CONTAINER"
        )
        // In banner mode the banner is pushed as the OT_BANNER back-stack entry. That entry is
        // what keeps the count above one when the preference center later closes, so the sheet
        // returns to the banner instead of dismissing.
        if (startMode == 0){
            currentStep = 0
            bannerFragment = OTBannerTVFragment().apply {
                arguments = Bundle().apply { putString("OTBannerTVFragment",
                    "OT_BANNER") }
                focusListener = this@TvContainerFragment
                otConfiguration = otConfig
            }
            childFragmentManager.beginTransaction()
                .apply {
                    // Resolves to this fragment's setFocusedButton, writing 0 into the banner's
                    // arguments before the transaction attaches it.
                    setFocusedButton(0)
                    replace(R.id.tv_main_lyt, bannerFragment!!)
                    addToBackStack("OT_BANNER")
                }.commit()
        }
        else
            showPreferenceCenter(false)
        // Records the start mode on the shared DataUtils instance.
        DataUtils.getInstance().tvScreenOnStart = startMode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Created here rather than in onCreate, so events sent from onCreate paths before the view
        // exists skip the null-guarded sends.
        uiEventHelper = TextStyleHelper()
        val context = requireContext()
        // Both branches inflate the same layout, whose tv_main_lyt container hosts the child
        // screens; the AppCompat light theme wrapper is applied only when ThemeUtils asks for it.
        return if(ThemeUtils.shouldUseAppCompatTheme(context))
            inflater.cloneInContext(ContextThemeWrapper(context,R.style.Theme_AppCompat_Light_NoActionBar)).inflate(R.layout.ot_pc_main_tvfragment, container, false)
        else inflater.inflate(R.layout.ot_pc_main_tvfragment, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // SOFT_INPUT_ADJUST_NOTHING stops the window from resizing when a keyboard appears.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // The bottom sheet view can only be looked up once the dialog is showing, so all sizing
        // and behavior setup waits for this listener.
        dialog.setOnShowListener { dialogInterface ->
            bottomSheetDialog = dialogInterface as BottomSheetDialog
            setupFullHeight(bottomSheetDialog)
            bottomSheetLayout = bottomSheetDialog?.findViewById(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheetLayout != null) {
                bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout!!)
            }
            // With cancel and outside-touch cancel both off, the sheet closes only through the
            // dismiss() calls in this class.
            bottomSheetDialog?.setCancelable(false)
            bottomSheetDialog?.setCanceledOnTouchOutside(false)
            // Skipping the collapsed state and disabling hiding keep the sheet from resting
            // half-open or being dragged away.
            bottomSheetBehavior?.skipCollapsed = true
            bottomSheetBehavior?.isHideable = false
            bottomSheetBehavior?.let {
                val displayMetrics = DisplayMetrics()
                // If activity is null, the metrics keep their default of zero and peekHeight
                // becomes 0. On a display 1080 pixels tall, peekHeight becomes 1080, so the peek
                // covers the whole screen.
                if (activity != null) (requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)) else {
                    OTLogger.log("OneTrust", Log.ERROR, "TV: getActivity() returned null")
                }
                it.peekHeight = displayMetrics.heightPixels
            }
            // Routes key events through onDialogKey, which leaves every key unconsumed.
            bottomSheetDialog?.setOnKeyListener { di, keyCode, event -> onDialogKey(di, keyCode, event) }
        }
        return dialog
    }

    /**
     * Sizes the bottom sheet to the full display height, makes its background transparent and
     * expands it. When no bottom sheet view is found, nothing changes.
     */
    fun setupFullHeight(bottomSheetDialog: BottomSheetDialog?) {
        // With a null dialog and an attached activity, a new BottomSheetDialog is built just for
        // the view lookup; that new dialog is never shown.
        val bottomSheetDialogLocal: BottomSheetDialog? = if ((activity != null) && bottomSheetDialog == null) {
            OTLogger.log("OTTV", Log.DEBUG, "setupFullHeight: null instance found, recreating bottomSheetDialog")
            BottomSheetDialog(requireActivity())
        } else {
            bottomSheetDialog
        }
        val bottomSheet = bottomSheetDialogLocal!!.findViewById<View>(
            R.id.design_bottom_sheet
        ) as FrameLayout?
        bottomSheetLayout = bottomSheet
        if (bottomSheet != null) {
            bottomSheetBehavior = BottomSheetBehavior.from(
                bottomSheetLayout!!
            )
            val layoutParams = bottomSheetLayout!!.layoutParams
            val displayMetrics = DisplayMetrics()
            if (activity != null) (requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics))
            else {
                OTLogger.log("OneTrust", Log.ERROR, "TV: getActivity() returned null")
            }
            val windowHeight: Int = displayMetrics.heightPixels
            // If the sheet has no layout params yet, the height is left unset, but the params are
            // still reassigned.
            layoutParams?.height = windowHeight
            bottomSheetLayout!!.layoutParams = layoutParams
            // Transparent background lets the child layout draw its own colors over the full
            // height.
            bottomSheetLayout!!.setBackgroundColor(Color.TRANSPARENT)
            bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * The stored listener goes to every child screen created afterwards and to every event send;
     * children created before this call keep the listener they were given.
     */
    fun setEventListener(otEventListener: EventCallback?) {
        Log.d("TV", "setEventListener: $otEventListener")
        this.eventListener = otEventListener
    }

    /**
     * Called by a child through ActionListener and internally after the data fetch when
     * hasConsentText is true. It sends ConsentEvent(5) carrying display reason 210 and its
     * response message. It then pushes a preference center with consent text and records focus 1
     * on the banner.
     */
    override fun onPreferenceCenterSaved() {
        val oTUiDisplayReason = OTUIDisplayReason(
            210, OTUIDisplayReason.getResponseMessage(210)
        )
        val event = ConsentEvent(5)
        event.displayReason = oTUiDisplayReason
        if (uiEventHelper != null) EventHelper.sendEvent(event, eventListener)
        showPreferenceCenter(true)
        setFocusedButton(1)
    }

    /**
     * Needs sdk to be non-null. Each call pushes another OT_PC back-stack entry, and commit()
     * applies the transaction asynchronously.
     */
    fun showPreferenceCenter(hasConsentText: Boolean){
        currentStep = 1
        preferenceCenterFragment = PreferenceCenterFragment().apply {
            arguments = Bundle().apply { putString("TV_PC_CONTENT",
                "OT_PC") }
            setEventListener(eventListener)
            setActionListener(this@TvContainerFragment)
            setOTPublishersHeadlessSDK(sdk!!)
            setOTConfiguration(otConfig)
            setHasConsentText(hasConsentText)
        }
        childFragmentManager.beginTransaction()
            .apply {
                replace(R.id.tv_main_lyt, preferenceCenterFragment!!)
                addToBackStack("OT_PC")
            }.commit()
    }

    /**
     * Each code is tested in its own if, and all the constants differ, so at most one branch runs
     * per call. Unknown codes do nothing. For example, 11 saves with event type 3 under the label
     * "Banner - Allow All".
     */
    override fun onButtonAction(action: Int) {
        if (action == 14){
            saveConsentAndTriggerUiEvents(
                10,
                "Preference Center - Confirm"
            )
        }
        if (action == 11){
            saveConsentAndTriggerUiEvents(
                3,
                "Banner - Allow All"
            )
        }
        if (action == 12){
            saveConsentAndTriggerUiEvents(
                4,
                "Banner - Reject All"
            )
        }
        if (action == 21){
            saveConsentAndTriggerUiEvents(
                8,
                "Preference Center - Allow All"
            )
        }
        if (action == 22){
            saveConsentAndTriggerUiEvents(
                9,
                "Preference Center - Reject All"
            )
        }
        if (action == 13){
            saveConsentAndTriggerUiEvents(
                2,
                "Banner - Close"
            )
        }
        // Shares event type 2 with code 13 but reports a different interaction label.
        if (action == 16){
            saveConsentAndTriggerUiEvents(
                2,
                "Banner - Continue Without Accepting"
            )
        }
        // Marks the banner-opened vendor list as step 3 and records focus 2. The fetch is called
        // with false, so it ends in the vendor list, not the preference center.
        if (action == 15){
            currentStep = 3
            setFocusedButton(2)
            fetchPreferenceCenterData(false)
        }
        // 17 opens the IAB list as step 5 and 18 opens the Google list as step 4; both steps later
        // close back to the preference center.
        if (action == 17){
            currentStep = 5
            showVendorList(null, false, false)
        }
        if (action == 18){
            currentStep = 4
            showVendorList(null, false, true)
        }
        // Vendor-list saves use event types 20, 19 and 14 for reject, allow and confirm.
        if (action == 32){
            saveConsentAndTriggerUiEvents(
                20,
                "VendorList - Reject All"
            )
        }
        if (action == 31){
            saveConsentAndTriggerUiEvents(
                19,
                "VendorList - Allow All"
            )
        }
        if (action == 33){
            saveConsentAndTriggerUiEvents(
                14,
                "VendorList - Confirm"
            )
        }
        // The step checks below run in sequence, and earlier blocks rewrite currentStep, so later
        // checks see the new value. Step 1 becomes 0, which does not match 3; step 4 or 5 becomes
        // 1, which does not match 6. Each close therefore runs only one block.
        if (action == 23){
            var interactionValue = "Preference Center - Close"
            // The vendor lists (steps 3 to 5) are dialogs that close themselves, not back-stack entries
            val isVendorList = currentStep in 3..5
            // Closing the banner only sends the event and sets the "Banner - Close" label, which
            // skips both the pop and the dismiss below, so the sheet stays open.
            if (currentStep == 0) {
                uiEventHelper!!
                EventHelper.sendEvent(
                    ConsentEvent(2),
                    eventListener
                )
                interactionValue = "Banner - Close"
            }
            if (currentStep == 1) {
                uiEventHelper!!
                EventHelper.sendEvent(
                    ConsentEvent(6),
                    eventListener
                )
                interactionValue = "Preference Center - Close"
                currentStep = 0

                // Re-enable the global opt-out UI when a linked category is enabled
                hostActivity?.let { ctx ->
                    val globalOptOutData = getGlobalOptOutData(ctx)
                    if (globalOptOutData != null && globalOptOutData.linkedCategories.isNotEmpty()) {
                        val linkedCategoryIds = globalOptOutData.linkedCategories.map { it.id }

                        val shouldShowUi = GlobalOptOutDSARManager.shouldShowGlobalOptOutUi(ctx)
                        if (linkedCategoryIds.isNotEmpty()) {
                            // A linked group counts as enabled only when its consent status is 1;
                            // if sdk is null, no group counts.
                            val hasEnabledCategory = linkedCategoryIds.any {
                                sdk?.getConsentStatusForGroupId(it) == 1
                            }
                            // Only reset if at least one linked category is enabled
                            if (hasEnabledCategory && !shouldShowUi) {
                                GlobalOptOutDSARManager.setShouldShowGlobalOptOutUi(ctx, true)
                                OTLogger.log(
                                    "OTCMP",
                                    Log.DEBUG,
                                    "TV PC close: Reset shouldShowGlobalOptOutUI to true as linked category is enabled"
                                )
                            }
                        }

                    }
                }
            }
            // Closing the banner-opened vendor list returns to step 0, the banner.
            if (currentStep == 3){
                uiEventHelper!!
                EventHelper.sendEvent(ConsentEvent(13),
                    eventListener)
                currentStep = 0
            }
            // Closing either vendor list opened from the preference center returns to step 1.
            if (4 == currentStep || 5 == currentStep){
                uiEventHelper!!
                EventHelper.sendEvent(ConsentEvent(13),
                    eventListener)
                currentStep = 1
            }
            if (currentStep == 6) {
                uiEventHelper!!
                EventHelper.sendEvent(ConsentEvent(26),
                    eventListener)
                currentStep = 1
            }
            // Runs for preference-center and step 6 closes only; vendor lists and the banner are
            // left to close by their own means.
            if(interactionValue != "Banner - Close" && !isVendorList) {
                childFragmentManager.popBackStack()
            }
            // popBackStack is asynchronous, so the count read here still includes the entry just
            // popped. Started on the banner, banner plus preference center gives 2, so the sheet
            // stays and shows the banner. Started on the preference center, the single entry gives
            // 1, so the code tracks the close, ends the opt-out session and dismisses.
            if (childFragmentManager.backStackEntryCount <= 1 && interactionValue != "Banner - Close" && !isVendorList) {
                trackInteraction(interactionValue)

                GlobalOptOutDSARManager.endSession()
                dismiss()
            }
        }
        // SDK-list saves use event types 22, 21 and 23 for reject, allow and confirm.
        if (action == 42){
            saveConsentAndTriggerUiEvents(22,
                "SDKList - Reject All")
        }
        if (action == 41){
            saveConsentAndTriggerUiEvents(21,
                "SDKList - Allow All")
        }
        if (action == 43){
            saveConsentAndTriggerUiEvents(23,
                "SDKList - Confirm")
        }
    }

    /**
     * Must run while the fragment's view exists, because viewLifecycleOwner throws otherwise. With
     * no hostActivity it logs and returns, leaving the user on the current screen.
     */
    fun fetchPreferenceCenterData(hasConsentText: Boolean) {
        val ctx = hostActivity
        if (ctx == null) {
            OTLogger.log("OTCMP", Log.ERROR, "OTCMPTVParentContainerFragment: Context is null, cannot fetch PC data")
            return
        }

        // When no fetch is required, it skips the network and goes straight to the else branch
        // with the same choice between preference center and vendor list.
        if (CmpConfig.isPcDataFetchRequired(ctx)) {
            val callback = object : OTCallback {
                override fun onSuccess(response: OTResponse) {
                    // The callback can arrive after the fragment is detached or the activity is
                    // finishing; it then returns without touching the UI or clearing the fetch
                    // flag.
                    if (!isAdded || getActivity() == null || getActivity()!!.isFinishing) {
                        OTLogger.log("OTCMP", Log.DEBUG, "OTCMPTVParentContainerFragment: Fragment not attached, skipping UI update")
                        return
                    }

                    hostActivity?.let { curCtx ->
                        var sharedPreferences: SharedPreferences = curCtx.getSharedPreferences(
                            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE
                        )
                        // Picks the store that receives the fetch flag. With CMP enabled and
                        // multi-profile on in the CMP default store, MultiProfilePreferences wraps
                        // the active profile. Otherwise the default store, CMP or OTT by
                        // isCmpEnabled, is checked, and ProfilePreferences is used if
                        // multi-profile is on there.
                        var multiProfilePreferences: SharedPreferences? = null
                        var profilePreferences: SharedPreferences? = null
                        var isMultiProfile = false
                        if (CmpConfig.isCmpEnabled && PreferenceHelper.getBoolean(
                                false,
                                PreferencesFactory(curCtx, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences(),
                                "OT_ENABLE_MULTI_PROFILE"
                            )
                        ) {
                            isMultiProfile = true
                            val previousProfileId = sharedPreferences.getString(
                                "OT_ACTIVE_PROFILE_ID", ""
                            )
                            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $previousProfileId")
                            multiProfilePreferences =
                                MultiProfilePreferences(curCtx, sharedPreferences, previousProfileId)
                        } else {
                            val defaultPreferences = if (CmpConfig.isCmpEnabled)
                                PreferencesFactory(curCtx, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
                            else
                                PreferencesFactory(curCtx, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
                            if (PreferenceHelper.getBoolean(false, defaultPreferences, "OT_ENABLE_MULTI_PROFILE")) {
                                isMultiProfile = true
                                val previousProfileId = sharedPreferences.getString(
                                    "OT_ACTIVE_PROFILE_ID", ""
                                )
                                profilePreferences =
                                    ProfilePreferences(curCtx, sharedPreferences, previousProfileId)
                            }
                        }

                        // The profile wrapper replaces the plain default-user store, so the flag
                        // is written for the active profile; with multi-profile off it goes to the
                        // plain store.
                        if (CmpConfig.isCmpEnabled && isMultiProfile) {
                            sharedPreferences = multiProfilePreferences!!
                        } else if (isMultiProfile) {
                            sharedPreferences = profilePreferences!!
                        }

                        // Mark PC fetch as complete
                        val editor = sharedPreferences.edit()
                        // Clearing the flag makes later isPcDataFetchRequired checks, including
                        // the one in onResume, treat the data as present.
                        editor.putBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", false)
                        editor.apply()
                    }

                    // The progress bar is hidden before navigating, so it does not stay visible
                    // behind the next screen.
                    bannerFragment?.hideProgressBar()

                    if (hasConsentText) {
                        onPreferenceCenterSaved()
                    } else {
                        showVendorList(null, false, false)
                    }
                }

                // Does not clear the fetch flag, so the next attempt fetches again.
                override fun onFailure(response: OTResponse) {
                    if (!isAdded || getActivity() == null || getActivity()!!.isFinishing) {
                        OTLogger.debug("OTCMP", "OTCMPTVParentContainerFragment: Fragment not attached, skipping error handling")
                        return
                    }

                    bannerFragment?.hideProgressBar()

                    // Fallback logic
                    val consentDataManager = ConsentDataManager(ctx)
                    val pcData = consentDataManager.getPcData()
                    val vlData = consentDataManager.getVendorData()

                    // Falls back only when cached preference-center JSON is non-empty and the
                    // cached vendor data has length above 0. Otherwise it logs the error and the
                    // user stays on the current screen with the progress bar hidden.
                    if (!JsonUtils.isNullOrEmpty(pcData) && vlData.length != 0) {
                        OTLogger.warn("OTCMP", "OTCMPTVParentContainerFragment: Network fetch failed. Falling back to cached/offline PC data.")
                        if (hasConsentText) {
                            onPreferenceCenterSaved()
                        } else {
                            showVendorList(null, false, false)
                        }
                    } else {
                        OTLogger.error("OTCMP", "Failed to fetch PC Data and no cached data available: $response")
                    }
                }
            }

            // Shown before the request starts; both callbacks hide it, and onResume hides it once
            // the data is no longer required.
            bannerFragment?.progressBar?.visibility = View.VISIBLE

            val cmpApi = CmpConsentRetry(ctx)
            // The caller's callback is wrapped with the retry helper, the configured environment
            // and the sdk before the pending work is retried under the view lifecycle.
            val wrappedCallback = CmpApiCallbackWrapper(cmpApi, CmpConfig.environment, sdk, callback)

            cmpApi.retryPendingWork(ctx, viewLifecycleOwner, wrappedCallback)
        } else {
            if (hasConsentText) {
                onPreferenceCenterSaved()
            } else {
                showVendorList(null, false, false)
            }
        }
    }

    /**
     * Decides whether a consent save must first pass through the global opt-out dialog or a
     * deferred-consent path; every other case saves and dismisses directly.
     */
    fun saveConsentAndTriggerUiEvents(eventType: Int, from: String) {
        // Allow-all, close and continue-without-accepting labels are not in this list. For
        // example, "Banner - Allow All" never reaches the opt-out checks and saves straight away.
        val isRejectAllOrConfirmAction = from == "Banner - Reject All" ||
                from == "Preference Center - Reject All" ||
                from == "Preference Center - Confirm" ||
                from == "SDKList - Reject All" ||
                from == "SDKList - Confirm" ||
                from == "VendorList - Reject All" ||
                from == "VendorList - Confirm"

        // With no hostActivity, the opt-out checks are skipped and the default save at the end
        // runs.
        hostActivity?.let { ctx ->
            val globalOptOutData = getGlobalOptOutData(ctx)

            val isGlobalOptOutEnabled =
                globalOptOutData != null && globalOptOutData.linkedCategories.isNotEmpty()
            OTLogger.debug(
                "OTCMP",
                "saveConsentAndTriggerUIEvents: Global opt-out enabled = $isGlobalOptOutEnabled, isRejectAllOrConfirmAction = $isRejectAllOrConfirmAction"
            )

            // The dialog path applies only when opt-out data has linked categories and the action
            // rejects or confirms.
            if (isGlobalOptOutEnabled && isRejectAllOrConfirmAction) {
                val linkedCategories = globalOptOutData!!.linkedCategories
                val linkedCategoryIds = linkedCategories.mapTo(ArrayList<String>()) { it.id }

                if (linkedCategoryIds.isNotEmpty()) {
                    // Check DSAR response and category changes
                    val savedDSARResponse: String? = GlobalOptOutDSARManager.getSavedDsarResponse(ctx)
                    val hasCategoryChangedFromOnToOff = GlobalOptOutDSARManager.hasCategoryChangedFromOnToOff(linkedCategoryIds, ctx)
                    val shouldShowUI = GlobalOptOutDSARManager.shouldShowGlobalOptOutUi(ctx)

                    OTLogger.debug(
                        "OTCMP",
                        "saveConsentAndTriggerUIEvents: savedDSARResponse = $savedDSARResponse, hasCategoryChangedFromOnToOff = $hasCategoryChangedFromOnToOff, shouldShowUI = $shouldShowUI"
                    )

                    // The first matching branch wins. With no saved DSAR response and shouldShowUI
                    // true, the dialog shows even if a request is pending. With shouldShowUI false
                    // and neither success nor pending, the else branch saves normally.
                    when {
                        // Case 1: No saved DSAR response AND shouldShowUI is enabled - show dialog first
                        savedDSARResponse == null && shouldShowUI -> {
                            OTLogger.debug(
                                "OTCMP",
                                "saveConsentAndTriggerUIEvents: Showing dialog (no saved DSAR response)"
                            )
                            showGlobalOptOutDialog(
                                globalOptOutData,
                                from,
                                eventType,
                                linkedCategoryIds
                            )
                        }

                        // Case 2: Category changed from ON to OFF - show dialog for confirmation
                        hasCategoryChangedFromOnToOff && shouldShowUI -> {
                            OTLogger.debug(
                                "OTCMP",
                                "saveConsentAndTriggerUIEvents: Showing dialog (category changed from ON to OFF)"
                            )
                            showGlobalOptOutDialog(
                                globalOptOutData,
                                from,
                                eventType,
                                linkedCategoryIds
                            )
                        }

                        // Case 3: DSAR successful for current linked categories - proceed silently without showing success dialog
                        GlobalOptOutDSARManager.isDsarSuccessful(linkedCategoryIds) -> {
                            OTLogger.debug(
                                "OTCMP",
                                "saveConsentAndTriggerUIEvents: Proceeding with save consent (DSAR successful)"
                            )
                            saveConsentAndDismiss(eventType, from)
                        }

                        // Case 4: DSAR pending for current linked categories - defer consent
                        GlobalOptOutDSARManager.isDsarPending(linkedCategoryIds) -> {
                            OTLogger.debug(
                                "OTCMP",
                                "saveConsentAndTriggerUIEvents: Deferring consent (pending DSAR)"
                            )
                            // Save current consent state first
                            sdk?.saveCurrentConsentState()
                            // Save deferred consent for later application when DSAR is complete
                            GlobalOptOutDSARManager.saveDeferredConsent(
                                ctx,
                                linkedCategoryIds,
                                from
                            )

                            // Fire UI event and dismiss
                            if (uiEventHelper != null) {
                                EventHelper.sendEvent(
                                    ConsentEvent(eventType),
                                    eventListener
                                )
                            }
                            trackInteraction(from)
                            dismiss()
                        }

                        // Case 5: Other states - show dialog if shouldShowUI is true, otherwise proceed normally
                        shouldShowUI -> {
                            OTLogger.debug(
                                "OTCMP",
                                "saveConsentAndTriggerUIEvents: Showing dialog (default case with shouldShowUI)"
                            )
                            showGlobalOptOutDialog(
                                globalOptOutData,
                                from,
                                eventType,
                                linkedCategoryIds
                            )
                        }

                        else -> {
                            OTLogger.debug(
                                "OTCMP",
                                "saveConsentAndTriggerUIEvents: Proceeding with save consent (default case)"
                            )
                            saveConsentAndDismiss(eventType, from)
                        }
                    }
                    // Returning here keeps the default save after the block from running a second
                    // time.
                    return
                }
            }
        }
        // Default: No global opt-out dialog needed
        saveConsentAndDismiss(eventType, from)
    }

    
    /**
     * Shows the global opt-out dialog
     */
    fun showGlobalOptOutDialog(
        globalOptOutData: GlobalOptOutData,
        from: String,
        eventType: Int,
        linkedCategoryIds: ArrayList<String>
    ) {
        // Determine which view's UI properties to use based on currentStep
        var backgroundColor: String? = null
        // Colors stay null unless the current step selects a source below; steps 3 to 5 match
        // neither branch, so the dialog receives no colors from here.
        var closeButtonColor: String? = null
        var bottomPcButtonColor: String? = null
        var bottomPcButtonTextColor: String? = null
        var acceptBtnColor: String? = null
        var acceptBtnTxtColor: String? = null

        // Step 0 takes colors from the parsed banner data; steps 1 and 6 take them from loaded
        // preference-center data. A null hostActivity or missing data leaves them null.
        when (currentStep) {
            0 -> {
                // Banner view: use UI data from wrapper
                hostActivity?.let { ctx ->
                    val bannerUiData = CmpUiPropertyParser(22, ctx).parseBannerData(false)
                    backgroundColor = bannerUiData?.backgroundColor
                    closeButtonColor = bannerUiData?.closeButton?.color
                    bottomPcButtonColor = bannerUiData?.buttonProperty?.pcButtonColor
                    bottomPcButtonTextColor = bannerUiData?.buttonProperty?.pcButtonTextColor
                    acceptBtnColor = bannerUiData?.buttonProperty?.acceptButtonColor
                    acceptBtnTxtColor = bannerUiData?.buttonProperty?.acceptButtonTextColor
                }
            }
            1, 6 -> {
                // PC view: use UI data from PcData
                val pcData = hostActivity?.let { PcDataLoader.loadPcData(it) }
                backgroundColor = pcData?.pcUiProperty?.backgroundColor
                closeButtonColor = pcData?.pcUiProperty?.closeButton?.color
                bottomPcButtonColor = pcData?.pcUiProperty?.buttonProperty?.pcButtonColor
                bottomPcButtonTextColor = pcData?.pcUiProperty?.buttonProperty?.pcButtonTextColor
                acceptBtnColor = pcData?.pcUiProperty?.buttonProperty?.acceptButtonColor
                acceptBtnTxtColor = pcData?.pcUiProperty?.buttonProperty?.acceptButtonTextColor
            }
        }

        // The title is the first linked category's group name, or "Global Opt-Out" when there is
        // none. The first callback receives an email, enqueues an opt-out request for the linked
        // ids and then saves. The next two callbacks only save, and the last does nothing, so
        // every callback except the last ends in saveConsentAndDismiss.
        val uiConfig = GlobalOptOutConfig(
            globalOptOutData.linkedCategories.firstOrNull()?.groupName ?: "Global Opt-Out",
            globalOptOutData.instructionalMessage,
            globalOptOutData.cancelButtonText,
            globalOptOutData.submitButtonText,
            globalOptOutData.emailFieldPlaceholderText,
            globalOptOutData.closeButtonText,
            backgroundColor,
            closeButtonColor,
            globalOptOutData.inputValidationError,
            bottomPcButtonColor,
            bottomPcButtonTextColor,
            acceptBtnColor,
            acceptBtnTxtColor,
            null,
            null,
            otConfig,
            { email ->
                // Post the opt-out request for the linked categories, then proceed with the original consent save
                hostActivity?.let { GlobalOptOutDSARManager(it, sdk).createAndEnqueueRequest(email, linkedCategoryIds, globalOptOutData) }
                saveConsentAndDismiss(eventType, from)
            },
            {
                saveConsentAndDismiss(eventType, from)
            },
            {
                saveConsentAndDismiss(eventType, from)
            },
            {
            },
        )

        // Hosted in the parent fragment manager instead of childFragmentManager, so dismissing
        // this sheet from the dialog's callbacks does not remove the dialog as one of its
        // children.
        val fragmentManager = parentFragmentManager
        val dialog = GlobalOptOutTVDialog()
        dialog.uiConfig = uiConfig
        dialog.show(fragmentManager, "OTGlobalOptOutTVDialog")
    }

    /**
     * Saves consent on a background thread and dismisses the dialog
     */
    fun saveConsentAndDismiss(eventType: Int, from: String) {
        // saveConsent, the event send and trackInteraction all run on this new thread, so the
        // listener receives these events off the main thread.
        val runnable = Runnable {
            OTLogger.log(
                "OneTrust",
                Log.INFO,
                "Saving Consent on BG thread"
            )
            sdk!!.saveConsent(from)

            uiEventHelper!!
            EventHelper.sendEvent(
                ConsentEvent(eventType),
                eventListener
            )
            trackInteraction(from)
        }
        // The sheet is dismissed right after the thread starts, without waiting for the save; the
        // thread keeps using sdk and eventListener after the sheet is gone.
        Thread(runnable).start()
        dismiss()

    }

    /**
     * Returns early without a hostActivity. If the fetch completed while the app was in the
     * background, the banner's progress bar would otherwise stay visible, so it is hidden here.
     */
    override fun onResume() {
        super.onResume()

        // Check if we're recovering from background
        val ctx = hostActivity ?: return

        if (!CmpConfig.isPcDataFetchRequired(ctx)) {
            // Data available, ensure progress bar is hidden
            bannerFragment?.apply {
                hideProgressBar()
            }
            OTLogger.log("OTCMP", Log.DEBUG, "OTCMPTVParentContainerFragment: Recovering from background - data available")
        }
    }

    /**
     * Re-measures the display after a configuration change so the sheet keeps the full new height.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupFullHeight(bottomSheetDialog)
    }

    /**
     * Writes the value into the banner's arguments under OT_TV_FOCUSED_BTN; it is skipped when
     * there is no banner or no arguments. This class writes 0 at start, 1 after the preference
     * center is saved and 2 when the vendor list opens.
     */
    override fun setFocusedButton(value: Int){
        if (bannerFragment?.arguments != null)  bannerFragment!!.requireArguments()
            .putInt("OT_TV_FOCUSED_BTN", value)
    }

    /**
     * Sends ConsentEvent(17) with the label as its eventAction, only once uiEventHelper exists;
     * saveConsentAndDismiss calls this from its background thread.
     */
    fun trackInteraction(value : String){
        val event = ConsentEvent(17)
        event.eventAction = value
        if (uiEventHelper != null) EventHelper.sendEvent(
            event,
            eventListener
        )
    }

    /**
     * Opens the vendor list as a dialog fragment; a second request while one is showing returns
     * without sending anything.
     */
    fun showVendorList(otPcUIProperty: HashMap<String, String>?, isAlertNotice: Boolean, isGoogleElement: Boolean) {
        // Check if vendor list is already showing to prevent duplicates
        val existingFragment = childFragmentManager.findFragmentByTag("OT_VENDOR_LIST")
        if (existingFragment != null && existingFragment.isAdded) {
            OTLogger.log("OTCMP", Log.DEBUG, "Vendor list fragment already showing, ignoring duplicate request")
            return
        }

        // Sent before the sdk check, so the event fires even when a null sdk keeps the list from
        // appearing.
        if (uiEventHelper != null) EventHelper.sendEvent(
            ConsentEvent(12),
            eventListener
        )

        // Without an sdk, no vendor list is created.
        sdk?.let {
            val vendorFragment = VendorListFragment().apply {
                arguments = Bundle().apply { putString("TV_PC_CONTENT",
                    "OT_VENDOR_LIST") }
                setEventListener(eventListener)
                setActionListener(this@TvContainerFragment)
                setOTPublishersHeadlessSDK(it)
                setVendorUtils(it.getOtVendorUtils())
                // Every call in this class passes null, so the purpose filter is never set from
                // here.
                if (otPcUIProperty != null) {
                    setPurposeFilter(isAlertNotice, otPcUIProperty)
                }
                // The list type defaults to "iab" and switches to "google" only when
                // isGoogleElement is true.
                vendorListUiType = "iab"
                setOTConfiguration(otConfig)
                if (isGoogleElement)
                    vendorListUiType = "google"
            }
            // Shown under the OT_VENDOR_LIST tag that the duplicate check at the top looks for;
            // because it is shown as a dialog, it does not add a back-stack entry.
            vendorFragment.show(childFragmentManager, "OT_VENDOR_LIST")
        }
    }
}
