/*
 * Shows one consent group's IAB illustrations in a bottom sheet, with a title, the group name and
 * a list built by IllustrationDetailsAdapter. Factory.newInstance sets the configuration, the
 * group JSON and the shared static pcData before the fragment is shown. setSdk must be called
 * before onCreate, or the fragment dismisses itself. onCreateView picks the preferences, which are
 * per profile when multi-profile is on, and parses the stored vendor data into the illustrations
 * UI property. It then inflates the layout, and applyStyles colors and styles the views. When the
 * dialog is shown it is set up, made non-cancelable and given a back-key handler, so the back
 * button and the back key both dismiss it.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.ThemeUtils
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.PcDataParser
import com.lansano.otpublishers.headless.cmp.ui.CmpUiUtils
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.extensions.TextViewExtensions
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyFont
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.mobile.adapters.IllustrationDetailsAdapter
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ThemeMerger
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ThemeParser
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorDetailUiProperty
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements View.OnClickListener so the back arrow can route its clicks to onClick.
 */
class IabIllustrationDetailsFragment : BottomSheetDialogFragment(), View.OnClickListener {

    private lateinit var iabIllustrationTitle: TextView
    private lateinit var iabIllustrationGroupName: TextView
    private lateinit var illustrationDetails: RecyclerView
    /**
     * Assigned only in onShowListener, once the dialog is shown, and read again by
     * onConfigurationChanged.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Taken from context in onCreateView and used as the adapter's context and the parser's
     * context.
     */
    private var fragmentContext: Context? = null
    private lateinit var illustrationDetailBack: ImageView
    /**
     * Supplied through setSdk; onCreate dismisses the fragment while this is still null.
     */
    private var sdk: OTPublishersHeadlessSDK? = null

    private lateinit var vendorDetailHeader: RelativeLayout
    private lateinit var vendorDetailContent: RelativeLayout
    private lateinit var vdLinearLyt: LinearLayout

    /**
     * Merged vendor-detail property, set in onCreateView only when stored vendor data and pcData
     * both exist; while it is null, applyStyles does nothing and no adapter is attached.
     */
    private var uiProperty: VendorDetailUiProperty? = null
    private var otConfiguration: OTConfiguration? = null

    private var uiHelper: TextStyleHelper? = null

    /**
     * Text color taken from uiProperty in applyStyles and handed to the adapter, which gets
     * "#000000" when this is null.
     */
    private var fallbackColor: String? = null
    /**
     * Set by Factory.newInstance; onCreateView reads its "groupName" string and its
     * "iabIllustrations" array.
     */
    private var groupJSON: JSONObject? = null

    /**
     * Assigned from pcData.pcUiProperty in onCreateView and read in applyStyles for the title and
     * group-name text styles.
     */
    private lateinit var pcUIProperty: PcUiProperty

    /**
     * Wraps the dialog from the superclass so that onShowListener runs each time it is shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setOnShowListener {
                onShowListener(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps plain fields such as sdk, groupJSON and otConfiguration across
        // configuration changes, because none of them are stored in the arguments bundle.
        retainInstance = true

        // Covers the case where setSdk was not called on this instance before creation.
        if (sdk == null) {
            dismiss()
        }

        // Uses the same tag string that Factory.newInstance puts into the arguments.
        MobileDataUtils.setupFragment(this, activity, "OT_IAB_ILLUSTRATION_DETAILS_TAG")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        fragmentContext = context
        val fragmentView: View
        val inflaterFactory: LayoutInflater
        // The display mode, which depends on otConfiguration, is later passed to PcDataParser.
        val uiMode = TextStyleHelper.getDisplayMode(requireContext(), otConfiguration)
        val prefs: SharedPreferences

        var isMultiProfileEnabled = false
        // Starts as the plain shared preferences file and may be replaced below by a profile-aware
        // wrapper around it.
        var defaultPreference = requireContext().getSharedPreferences(
            "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
            Context.MODE_PRIVATE
        )

        // With multiple profiles enabled, read from the active profile's preferences
        if (CmpConfig.isCmpEnabled) {
            val managedPreference = PreferencesFactory(
                requireContext(),
                ".OT_CMP_DEFAULT_USER",
                Context.MODE_PRIVATE
            ).getPreferences()

            // The multi-profile flag is read from the managed preferences and defaults to false.
            if (PreferenceHelper.getBoolean(false, managedPreference, "OT_ENABLE_MULTI_PROFILE")) {
                isMultiProfileEnabled = true

                // The active profile id comes from the plain preferences, or is "" when none is
                // stored.
                val activeProfileId = defaultPreference.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                defaultPreference = MultiProfilePreferences(
                    requireContext(),
                    defaultPreference,
                    activeProfileId
                )
            }
        }

        // Runs when CMP is off or the flag was not found above. With CMP on, it checks the same
        // managed file again; otherwise it checks "OTT_DEFAULT_USER". A hit here wraps the
        // preferences in ProfilePreferences rather than MultiProfilePreferences.
        if (!isMultiProfileEnabled) {
            val managedPreference = if (CmpConfig.isCmpEnabled) PreferencesFactory(
                requireContext(),
                ".OT_CMP_DEFAULT_USER",
                Context.MODE_PRIVATE
            ).getPreferences()
            else PreferencesFactory(
                requireContext(),
                "OTT_DEFAULT_USER",
                Context.MODE_PRIVATE
            ).getPreferences()

            if (PreferenceHelper.getBoolean(false, managedPreference, "OT_ENABLE_MULTI_PROFILE")) {
                isMultiProfileEnabled = true
                val oTActiveProfileId =
                    defaultPreference.getString("OT_ACTIVE_PROFILE_ID", "")
                defaultPreference =
                    ProfilePreferences(
                        requireContext(),
                        defaultPreference,
                        oTActiveProfileId
                    )
            }
        }

        // Every branch yields defaultPreference, which is by now either the wrapper chosen above
        // or the plain preferences.
        prefs = if (CmpConfig.isCmpEnabled && isMultiProfileEnabled) {
            defaultPreference
        } else if (isMultiProfileEnabled) {
            defaultPreference
        } else {
            defaultPreference
        }


        // If the stored vendor data is missing or empty, or no pcData was handed in (as after the
        // process was restored), uiProperty and pcUIProperty stay unset. A malformed value throws
        // JSONException from here.
        val vendorDetailApiUIData = prefs.getString("OT_CMP_VENDOR_DATA", "").let {
            if (!it.isNullOrEmpty()) JSONObject(it) else null
        }

        if (vendorDetailApiUIData != null && pcData != null) {
            val themeParser = ThemeParser(requireContext())
            // pcData is read from the shared companion field and is non-null by the check just
            // above.
            val currentPcData = pcData
            // Default vendor-detail property taken from the app theme, used as the base for the
            // merge below.
            val defaultUiProperty = themeParser.getVendorDetail()
            val parsedUiProperty = PcDataParser(uiMode, fragmentContext)
                .parseVendorDetailUiProperty(vendorDetailApiUIData, true, currentPcData!!)
            currentPcData.illustrationsUIProperty = parsedUiProperty
            // This replaces the parsed property set just above with the default, parsed and theme
            // properties merged by ThemeMerger.
            currentPcData.illustrationsUIProperty = ThemeMerger.mergeVendorDetail(
                defaultUiProperty,
                parsedUiProperty,
                themeParser.getTextDecoration()
            )

            // uiProperty points at the merged result, so applyStyles and the adapter both use the
            // merged values.
            uiProperty = currentPcData.illustrationsUIProperty
            // pcUIProperty is assigned only when pcData carries a pcUiProperty.
            pcData?.pcUiProperty?.let {
                pcUIProperty = it
            }
        }

        // When ThemeUtils asks for it, the inflater is cloned with a context themed by
        // Theme.AppCompat.Light.NoActionBar; otherwise the given inflater is used as is.
        if (ThemeUtils.shouldUseAppCompatTheme(requireContext())) inflaterFactory =
            inflater.cloneInContext(
                ContextThemeWrapper(
                    requireContext(),
                    R.style.Theme_AppCompat_Light_NoActionBar
                )
            )
        else {
            inflaterFactory = inflater
        }

        // attachToRoot is false because the returned view is placed into the dialog by the
        // fragment itself.
        fragmentView = inflaterFactory.inflate(
            R.layout.ot_iab_illustrations_details_fragment,
            container,
            false
        )

        iabIllustrationTitle = fragmentView.findViewById(R.id.iab_illustration_title)
        iabIllustrationGroupName = fragmentView.findViewById(R.id.iab_group_name)
        vendorDetailHeader = fragmentView.findViewById(R.id.iab_illustration_detail_header)
        vendorDetailContent = fragmentView.findViewById(R.id.iab_illustration_detail_RL)
        illustrationDetailBack = fragmentView.findViewById(R.id.iab_illustration_detail_back)
        vdLinearLyt = fragmentView.findViewById(R.id.iab_illustration_linearLyt)
        illustrationDetails = fragmentView.findViewById(R.id.iab_illustration_details_list)
        // Applies pcData's general styling to the inflated view under the "IabIllustrations" key.
        pcData?.let {
            CmpUiUtils.applyPcStyle("IabIllustrations", it.generalProperty, fragmentView)
        }

        // From here on uiHelper is non-null, which is what onShowListener, onConfigurationChanged
        // and applyTextStyle check before dialog setup or applying fonts.
        uiHelper = TextStyleHelper()

        // Must run after the views are bound above and after uiProperty and pcUIProperty are set.
        applyStyles()


        // With no groupJSON, the group name, title and list all stay unset.
        groupJSON?.let {
            val groupName = it.optString("groupName")
            iabIllustrationGroupName.text = groupName
            ViewCompat.setAccessibilityHeading(iabIllustrationGroupName, true)

            // A missing "iabIllustrations" key gives null rather than an exception.
            val illustrationDetailsArray = if (it.has("iabIllustrations")) {
                it.getJSONArray("iabIllustrations")
            } else {
                null
            }
            // The title is set only when pcData supplies illustrationsTitle.
            pcData?.illustrationsTitle?.run {
                iabIllustrationTitle.text = this
                ViewCompat.setAccessibilityHeading(iabIllustrationTitle, true)
            }

            // The list is built when there are illustrations or when pcData asks to show an empty
            // list. For example, with no array and showIllustrationsWhenEmpty true, the adapter
            // gets an empty JSONArray. The adapter is attached only when the context, uiProperty
            // and pcData are all present.
            if (!JsonUtils.isNullOrEmpty(illustrationDetailsArray) || pcData?.showIllustrationsWhenEmpty == true) {
                val illustrationArray = illustrationDetailsArray ?: JSONArray()
                fragmentContext?.let { nonNullContext ->
                    uiProperty?.let { property ->
                        pcData?.let { pcDataNotNull ->
                            illustrationDetails.layoutManager = LinearLayoutManager(nonNullContext)
                            illustrationDetails.adapter = IllustrationDetailsAdapter(
                                nonNullContext,
                                illustrationArray,
                                fallbackColor ?: "#000000",
                                property,
                                otConfiguration,
                                property,
                                pcDataNotNull
                            )
                        }
                    }
                }
            }

        }

        // Clicks on the back arrow go to onClick, which dismisses the sheet.
        illustrationDetailBack.setOnClickListener(this)

        return fragmentView

    }

    /**
     * Only the back arrow's id is handled; clicks from any other view are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.iab_illustration_detail_back -> dismiss()
        }
    }

    /**
     * Must be called before the fragment is created, or onCreate dismisses it.
     */
    fun setSdk(otPublishersHeadlessSDK: OTPublishersHeadlessSDK) {
        this.sdk = otPublishersHeadlessSDK
    }

    /**
     * Dialog setup is redone on a configuration change only after onCreateView has run.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (uiHelper != null) {
            MobileDataUtils.setupDialog(activity, bottomSheetDialog)
        }
    }

    /**
     * Does nothing when uiProperty is null. JSONException is caught and logged, and any other
     * exception propagates.
     */
    fun applyStyles() {
        try {
            uiProperty?.let {
                it.textProperty.run {
                    // fallbackColor changes only when the text property has a color.
                    textColor?.run { fallbackColor = this }

                }
                it.getBackgroundColor()?.run {
                    // White is the default color, used when the string does not parse.
                    val backgroundColor = ColorParser.parseColorOrDefault(Color.WHITE, this)
                    vendorDetailContent.setBackgroundColor(backgroundColor)
                    vendorDetailHeader.setBackgroundColor(backgroundColor)
                    vdLinearLyt.setBackgroundColor(backgroundColor)
                }
                // The back arrow is tinted black when its color does not parse. Its content
                // description is set from voiceOverText even when no color is given.
                it.getBackButtonProperty()?.run {
                    color?.run {
                        illustrationDetailBack.setColorFilter(
                            ColorParser.parseColorOrDefault(Color.BLACK, this)
                        )
                    }
                    illustrationDetailBack.contentDescription = voiceOverText

                }
                // The title takes the summary-title style and the group name takes the
                // purpose-item-title style.
                pcUIProperty.summaryTitle.run {
                    applyTextStyle(iabIllustrationTitle, this)
                }
                pcUIProperty.purposeItemTitle.run {
                    applyTextStyle(iabIllustrationGroupName, this)
                }

            }
        } catch (e: JSONException) {
            OTLogger.error(
                "OneTrust",
                "Error while applying styles to Illustration details, err : " + e.message
            )
        }

    }

    /**
     * Does nothing for a null view.
     */
    @SuppressLint("WrongConstant")
    private fun applyTextStyle(
        childTextView: TextView?,
        textProperty: TextProperty,
    ) {
        childTextView?.let {
            val textColor = textProperty.textColor
            // Alignment, size and font are only applied when a text color is set
            if (!textColor.isNullOrEmpty()) {
                childTextView.setTextColor(
                    ColorParser.parseColorOrDefault(
                        Color.BLACK,
                        textColor
                    )
                )
                val alignment = textProperty.textAlignment
                TextViewExtensions.applyTextAlignment(childTextView, alignment)
                val fontTextProperty = textProperty.fontProperty
                fontTextProperty.fontSize.run {
                    if (!isNullOrEmpty()) {
                        // The size string is converted with toFloat, so "16" becomes 16f, which
                        // the textSize setter applies in sp.
                        childTextView.textSize =
                            this.toFloat()
                    }
                }
                // A font is applied only once uiHelper exists, which is after onCreateView has
                // created it.
                if (uiHelper != null) {
                    childTextView.applyFont(fontTextProperty, otConfiguration)
                }
            }
        }
    }

    /**
     * Creates the fragment and sets its configuration, group and pcData directly on the new
     * instance.
     */
    object Factory {

        @JvmStatic
        fun newInstance(
            otConfiguration: OTConfiguration?,
            groupJSON: JSONObject,
            pcData: PcData
        ): IabIllustrationDetailsFragment {
            val args = Bundle()
            // The arguments carry only the tag string. The other inputs are plain fields, and
            // pcData is static.
            args.putString("string", "OT_IAB_ILLUSTRATION_DETAILS_TAG")
            val fragment = IabIllustrationDetailsFragment()

            fragment.apply {
                arguments = args
                this.otConfiguration = otConfiguration
                this.groupJSON = groupJSON
                // This writes the companion field shared by all instances, so a later newInstance
                // call replaces the data for any sheet that is already open.
                IabIllustrationDetailsFragment.pcData = pcData
            }

            return fragment
        }
    }

    companion object {
        @JvmField
        var pcData: PcData? = null
    }

    private fun onShowListener(dialogInterface: DialogInterface) {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        with(dialogInterface as BottomSheetDialog) {
            bottomSheetDialog = dialogInterface

            if (uiHelper != null) {
                MobileDataUtils.setupDialog(activity, dialogInterface)
            }
            // With the dialog non-cancelable, it closes only through the back arrow or the key
            // listener below.
            setCancelable(false)
            pcData?.illustrationsTitle?.run {
                setTitle(this)
            }
            // Connects back-key presses to this fragment's dismiss.
            setOnKeyListener(getKeyListener(this@IabIllustrationDetailsFragment))
        }

    }

    private fun getKeyListener(fragment: IabIllustrationDetailsFragment) =
        DialogInterface.OnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (MobileDataUtils.isBackKeyEvent(keyCode, event)) {
                fragment.dismiss()
            }
            false
        }

}
