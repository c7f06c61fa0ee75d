/*
 * Shows a bottom sheet that lists preference center groups as filter options for a vendor list and
 * hands the chosen filters to a FilterListener. onCreateView first reads stored preference center
 * data to build and default-fill uiProperties. It then loads groups through pcGroups, narrows them
 * by groupType, binds them to a PurposeFilterAdapter, and styles the title, cancel and apply
 * controls. Applying, from the button or from onFilterAction with 1, passes the adapter's
 * selectedFilters to listener and dismisses. Cancelling, from the icon or the back key, copies
 * savedFilters into currentFilters and dismisses. A caller sets sdk, listener and the optional
 * filter, configuration and groupType fields before the fragment is created.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.BooleanHelper
import com.lansano.otpublishers.headless.Internal.Helper.ContextValidator
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceReader
import com.lansano.otpublishers.headless.Internal.JsonUtils
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.FilterActionListener
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.extensions.TextViewExtensions
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.mobile.adapters.PurposeFilterAdapter
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorListProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.FontProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.UIPropertyManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The lifecycle, dialog, click and filter-action overrides are final, so a subclass can add
 * members but cannot change how the sheet is built or how apply and cancel behave.
 */
open class VendorFilterFragment : BottomSheetDialogFragment(), View.OnClickListener, FilterActionListener {

    // Cancel button closing the filter list
    lateinit var cancelButton: ImageButton

    // List showing the filterable groups
    lateinit var filterList: RecyclerView

    // Apply filters button
    lateinit var applyButton: Button

    /**
     * Assigned only inside the dialog's show listener, so it stays null until the sheet is first
     * shown; onConfigurationChanged passes it to setupDialog as it is.
     */
    var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Created in onCreateView. applyFilters dereferences it with !!, so an apply that arrives
     * before the view has been built throws.
     */
    var adapter: PurposeFilterAdapter? = null

    /**
     * Root of the list area; onCreateView paints it with the resolved background color.
     */
    lateinit var filterLayout: RelativeLayout

    // Context captured in onCreateView
    var fragmentContext: Context? = null

    /**
     * Footer holding the apply button; it gets the same background as filterLayout.
     */
    lateinit var footerLayout: RelativeLayout

    // Holds the headless sdk instance
    var sdk: OTPublishersHeadlessSDK? = null

    /**
     * Receives the adapter's selection when filters are applied. applyFilters uses !!, so it must
     * be set before apply can be triggered.
     */
    var listener: FilterListener? = null

    // Filters restored when the filter list is cancelled
    var savedFilters: Map<String, String>? = null
    /**
     * Handed to the adapter as the starting selection each time the view is built. Cancel and back
     * overwrite it with savedFilters, so the next view starts from the saved state rather than
     * from unapplied changes.
     */
    var currentFilters: Map<String, String>? = null

    /**
     * Set by initializeSdkListData only when stored preference center data exists. While it is
     * null, onCreateView skips all styling and the views keep their layout defaults.
     */
    var uiProperties: VendorListProperty? = null
    /**
     * Used to pick the display mode, to look up custom typefaces by name, and passed on to the
     * adapter.
     */
    var otConfiguration: OTConfiguration? = null

    /**
     * Divider under the title; it is colored only when lineBreakColor is present.
     */
    lateinit var cancelDivider: View

    /**
     * A new instance is made on every onCreateView; the other MobileDataUtils calls here go
     * through its static members.
     */
    lateinit var dataUtils: MobileDataUtils

    /**
     * A case-insensitive match on "general" selects groups that carry general vendor ids. Any
     * other value, including null, goes through TextStyleHelper.prepareGroups. The same value is
     * passed to the adapter.
     */
    var groupType: String? = null

    /**
     * Title of the sheet, marked as an accessibility heading when uiProperties is present.
     */
    lateinit var titleView: TextView


    /**
     * Setting retainInstance keeps this instance across configuration changes, so caller-set
     * fields such as sdk, listener and the filter maps survive activity recreation.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        retainInstance = true

        // dismiss() does not return early, so setupFragment below still runs when sdk is null.
        if (sdk == null) {
            // SDK is not initialized, so close this fragment
            dismiss()
        }

        // Registers this fragment with the activity under the tag shown, whatever the sdk check
        // above decided.
        MobileDataUtils.setupFragment(this, activity, "OT_VENDOR_FILTER")
    }

    /**
     * The order of steps matters. initializeSdkListData must run before the adapter is created and
     * before styling, because both read uiProperties.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        fragmentContext = context

        dataUtils = MobileDataUtils()

        // On tablets the layout is inflated through a cloned inflater under an AppCompat Light
        // NoActionBar theme, so its views resolve attributes from that theme rather than from the
        // host's. Phones use the supplied inflater unchanged.
        val rootView: View = if (StringUtils.isTablet(fragmentContext)) {

            val wrappedContext: Context = ContextThemeWrapper(
                fragmentContext!!,
                R.style.Theme_AppCompat_Light_NoActionBar
            )
            val localInflater = inflater.cloneInContext(wrappedContext)
            localInflater.inflate(R.layout.fragment_ot_purpose_list, container, false)

        } else {
            inflater.inflate(R.layout.fragment_ot_purpose_list, container, false)
        }

        // Computed from fragmentContext and otConfiguration. initializeSdkListData receives it,
        // and the value 11 selects the alternate set of fixed colors.
        val themeMode = TextStyleHelper.getDisplayMode(fragmentContext, otConfiguration)

        initializeSdkListData(themeMode)

        filterList = rootView.findViewById(R.id.filter_list)
        // The list is declared to have a fixed size, so changes to the adapter content do not
        // trigger a re-measure of the RecyclerView itself.
        filterList.setHasFixedSize(true)
        filterList.layoutManager = LinearLayoutManager(activity)

        cancelButton = rootView.findViewById(R.id.ot_cancel_filter)
        footerLayout = rootView.findViewById(R.id.footer_layout)
        applyButton = rootView.findViewById(R.id.btn_apply_filter)
        footerLayout = rootView.findViewById(R.id.footer_layout)
        filterLayout = rootView.findViewById(R.id.filter_layout)
        cancelDivider = rootView.findViewById(R.id.cancel_divider)
        titleView = rootView.findViewById(R.id.ot_filter_title)

        applyButton.setOnClickListener(this)
        cancelButton.setOnClickListener(this)

        // Runs the shared view setup for the "VendorsList" screen on the newly inflated root.
        MobileDataUtils.initView("VendorsList", fragmentContext, rootView)

        //List to store groups and their children
        val enableGroupList: JSONArray = if ("general".equals(groupType, true)) {

            // Flattens parents and children into one list, keeping each node whose vendor id array
            // is non-empty. The array key is chosen by CmpConfig. Example: a parent with an empty
            // array and one child with ids yields just the child; a parent and a child that both
            // have ids yield two entries.
            val generalGroups = JSONArray()
            val groups = pcGroups
            for (i in 0 until groups.length()) {
                try {
                    val group = groups.getJSONObject(i)
                    // Determine the key for the generalVendorsIds array
                    val vendorIdArrayKey =
                        if (CmpConfig.isCmpEnabled) "generalVendorsIds" else "GeneralVendorsIds"
                    if (
                        !JsonUtils.isNullOrEmpty(group.optJSONArray(vendorIdArrayKey))
                    ) {
                        generalGroups.put(group)
                    }

                    // Children are scanned whether or not their parent was kept.
                    val children = group.optJSONArray("children")
                    if (!JsonUtils.isNullOrEmpty(children)) {
                        for (j in 0 until children.length()) {
                            val child = children.getJSONObject(j)
                            if (
                                !JsonUtils.isNullOrEmpty(child.optJSONArray(vendorIdArrayKey))
                            ) {
                                generalGroups.put(child)
                            }
                        }
                    }
                } catch (e: JSONException) {
                    OTLogger.log("GeneralVendors", Log.ERROR, "error while filtering groups: $e")
                    // A JSONException stops the whole scan. Groups already collected are kept, and
                    // every group after the malformed one is dropped.
                    break
                }
            }
            generalGroups

        } else {
            // For non-general types, all stored groups are prepared by TextStyleHelper rather than
            // filtered here.
            TextStyleHelper.prepareGroups(pcGroups)
        }


        // setting adapter and enable filter list
        val filterAdapter = PurposeFilterAdapter(
            enableGroupList,
            currentFilters,
            uiProperties,
            otConfiguration,
            this,
            groupType
        )
        // Kept in the field so that applyFilters can read selectedFilters later.
        adapter = filterAdapter

        filterList.adapter = filterAdapter

        // apply ui properties
        val uiProperty = uiProperties

        // All styling below depends on uiProperties. When it is null, only the list and the click
        // handlers are set up.
        if (uiProperty != null) {
            // Both layouts share the resolved background. If the color is missing, ColorParser
            // falls back to white.
            filterLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, uiProperty.backgroundColor))
            footerLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, uiProperty.backgroundColor))

            ViewCompat.setAccessibilityHeading(titleView, true)

            // titleTextProperty styles both the cancel icon tint and the title text. Its text also
            // serves as the cancel button's content description.
            val cancelButtonUiProperty = uiProperty.titleTextProperty
            if (!StringUtils.isNullOrEmpty(cancelButtonUiProperty.textColor)) {
                val cancelIconColor = cancelButtonUiProperty.textColor
                // The tint is applied only when a text color exists; an unparsable value falls
                // back to black.
                cancelButton.drawable.setTint(ColorParser.parseColorOrDefault(Color.BLACK, cancelIconColor))
                cancelButton.setBackgroundColor(Color.TRANSPARENT)
            }

            titleView.text = cancelButtonUiProperty.text
            val titleFont = cancelButtonUiProperty.fontProperty
            val configuration = otConfiguration
            // The typeface is chosen in this order. First, a custom font from otConfiguration,
            // used when a name is given and the configuration is non-null. Otherwise fontFamily
            // with the mapped style, and otherwise the current typeface restyled.
            val titleTypeface =
                if (!StringUtils.isNullOrEmpty(titleFont.customFontName) && configuration != null) {
                    configuration.getOtTypeFaceMap(titleFont.customFontName)
                } else {
                    null
                }
            if (titleTypeface != null) {
                titleView.typeface = titleTypeface
            } else {
                val titleStyle = FontProperty.getTypefaceStyle(titleView, titleFont.fontStyle)
                if (!StringUtils.isNullOrEmpty(titleFont.fontFamily)) {
                    titleView.typeface = Typeface.create(titleFont.fontFamily, titleStyle)
                } else {
                    titleView.typeface = Typeface.create(titleView.typeface, titleStyle)
                }
            }
            // The size string is parsed as a float in sp units, so "16" gives 16sp. A value such
            // as "16px" throws NumberFormatException, which is logged, and the size stays
            // unchanged.
            if (!StringUtils.isNullOrEmpty(titleFont.fontSize)) {
                try {
                    titleView.textSize = titleFont.fontSize.toFloat()
                } catch (e: NumberFormatException) {
                    OTLogger.log(
                        "OneTrust",
                        Log.ERROR,
                        "Error parsing purpose list title font size: " + titleFont.fontSize + ", err: " + e.message
                    )
                }
            }
            if (!StringUtils.isNullOrEmpty(cancelButtonUiProperty.textColor)) {
                titleView.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, cancelButtonUiProperty.textColor))
            }
            // Text alignment is applied only on API level 17 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                TextViewExtensions.applyTextAlignment(titleView, cancelButtonUiProperty.textAlignment)
            }

            // This replaces the text set from the title property above, so the visible title is
            // filterTitleLabel. The property text remains the cancel button's content description.
            titleView.text = uiProperty.filterTitleLabel
            cancelButton.contentDescription = cancelButtonUiProperty.text

            // Styling for the apply button. Its text, colors and border come from
            // filterApplyButton, as filled in by initializeSdkListData.
            val applyButtonUiProperty = uiProperty.filterApplyButton

            val dividerColorHex = uiProperty.lineBreakColor
            // Left at the layout color when lineBreakColor is empty; a non-empty value that fails
            // to parse falls back to gray.
            if (!StringUtils.isNullOrEmpty(dividerColorHex)) cancelDivider.setBackgroundColor(
                ColorParser.parseColorOrDefault(
                    Color.GRAY,
                    dividerColorHex
                )
            )

            applyButton.text = applyButtonUiProperty.text

            val buttonFont = applyButtonUiProperty.fontProperty
            val buttonTypeface =
                if (!StringUtils.isNullOrEmpty(buttonFont.customFontName) && configuration != null) {
                    configuration.getOtTypeFaceMap(buttonFont.customFontName)
                } else {
                    null
                }
            // The button follows the same typeface order as the title. The difference is that
            // style -1 is resolved from the button's current typeface instead of through
            // FontProperty.getTypefaceStyle.
            if (buttonTypeface != null) {
                applyButton.typeface = buttonTypeface
            } else {
                // -1 keeps the button's current typeface style
                var buttonStyle = buttonFont.fontStyle
                if (buttonStyle == -1) {
                    val currentTypeface = applyButton.typeface
                    if (currentTypeface != null) {
                        buttonStyle = currentTypeface.style
                    }
                }
                if (!StringUtils.isNullOrEmpty(buttonFont.fontFamily)) {
                    applyButton.typeface = Typeface.create(buttonFont.fontFamily, buttonStyle)
                } else {
                    applyButton.typeface = Typeface.create(applyButton.typeface, buttonStyle)
                }
            }
            // Same parsing as the title size. For example, "14" gives 14sp, and a non-numeric
            // string is logged and ignored.
            if (!StringUtils.isNullOrEmpty(buttonFont.fontSize)) {
                try {
                    applyButton.textSize = buttonFont.fontSize.toFloat()
                } catch (e: NumberFormatException) {
                    OTLogger.log(
                        "OneTrust",
                        Log.ERROR,
                        "Error parsing purpose list button font size: " + buttonFont.fontSize + ", err: " + e.message
                    )
                }
            }
            if (!StringUtils.isNullOrEmpty(applyButtonUiProperty.textColor)) {
                applyButton.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, applyButtonUiProperty.textColor))
            }

            // Applies the apply button's background and border colors through the shared helper;
            // fragmentContext is passed for resource access.
            TextStyleHelper.applyButtonStyle(
                fragmentContext, applyButton, applyButtonUiProperty,
                applyButtonUiProperty.backgroundColor, applyButtonUiProperty.borderColor
            )
        }
        return rootView
    }

    /**
     * Fills uiProperties from the stored preference center JSON, switching to profile-scoped
     * preferences when multi-profile is enabled. On a JSONException the error is logged, and
     * uiProperties may be left null or only partly filled.
     */
    private fun initializeSdkListData(themeMode: Int) {

        try {
            val ctx = fragmentContext!!

            var sharedPreferences: SharedPreferences =
                ctx.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                    Context.MODE_PRIVATE
                )

            // The multi-profile flag is read from a differently named preference store depending
            // on CmpConfig. It is stored as a string, defaults to "false", and is interpreted by
            // BooleanHelper.isTrue.
            val isMultiProfile = BooleanHelper.isTrue(
                (if (CmpConfig.isCmpEnabled) {
                    PreferencesFactory(ctx, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
                } else {
                    PreferencesFactory(ctx, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
                }).getPreferences().getString("OT_ENABLE_MULTI_PROFILE", false.toString())
            )

            if (isMultiProfile) {
                // The active profile id comes from the base preferences, and an empty string is
                // used when none is stored. The wrapper then replaces sharedPreferences for the
                // reads that follow.
                val activeprofileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                if (CmpConfig.isCmpEnabled) {
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeprofileId)
                    sharedPreferences = MultiProfilePreferences(ctx, sharedPreferences, activeprofileId)
                } else {
                    sharedPreferences = ProfilePreferences(ctx, sharedPreferences, activeprofileId)
                }
            }

            // An empty object is passed as the default data, so only preferenceCenterData can
            // supply values to the property manager.
            val defaultPreferenceCenterData = JSONObject()

            val preferenceCenterDataString = sharedPreferences.getString(
                "OT_CMP_PC_DATA", ""
            )

            // When nothing is stored under OT_CMP_PC_DATA, uiProperties is left as it was.
            if (!StringUtils.isNullOrEmpty(preferenceCenterDataString)) {
                val preferenceCenterData = JSONObject(preferenceCenterDataString)
                //Initializing the filter list ui properties
                uiProperties =
                    UIPropertyManager(ctx).getVendorListProperty(
                        themeMode, preferenceCenterData,
                        defaultPreferenceCenterData
                    )

                // themeMode 11 uses the dark color defaults
                var defaultValue: String? = uiProperties!!.backgroundColor
                val jsonValue: String = preferenceCenterData.optString("PcBackgroundColor")
                // The background is chosen in this order: the property value, then
                // PcBackgroundColor from the data, then a fixed color. Example: with both empty,
                // themeMode 11 gives "#2F2F2F" and any other mode gives "#FFFFFF".
                if (StringUtils.isNullOrEmpty(defaultValue)) {
                    if (!StringUtils.isNullOrEmpty(jsonValue)) {
                        defaultValue = jsonValue
                    } else if (themeMode == 11) {
                        defaultValue = "#2F2F2F"
                    } else {
                        defaultValue = "#FFFFFF"
                    }

                }
                uiProperties!!.backgroundColor = defaultValue

                // filterOnColor uses the same chain with PcButtonColor, falling back to "#80BE5A"
                // for themeMode 11 and to "#6CC04A" otherwise. The adapter receives it through
                // uiProperties.
                defaultValue = uiProperties!!.filterOnColor
                val buttonColorFromData = preferenceCenterData.optString("PcButtonColor")
                if (StringUtils.isNullOrEmpty(defaultValue)) {
                    if (!StringUtils.isNullOrEmpty(buttonColorFromData)) {
                        defaultValue = buttonColorFromData
                    } else if (themeMode == 11) {
                        defaultValue = "#80BE5A"
                    } else {
                        defaultValue = "#6CC04A"
                    }
                }
                uiProperties!!.filterOnColor = defaultValue

                // Item text color uses the same chain with PcTextColor, falling back to "#FFFFFF"
                // for themeMode 11 and to "#696969" otherwise.
                val uiProperty = uiProperties!!.itemTextProperty
                defaultValue = uiProperty.textColor

                val textColorFromData = preferenceCenterData.optString("PcTextColor")
                if (StringUtils.isNullOrEmpty(defaultValue)) {
                    if (!StringUtils.isNullOrEmpty(textColorFromData)) {
                        defaultValue = textColorFromData
                    } else if (themeMode == 11) {
                        defaultValue = "#FFFFFF"
                    } else {
                        defaultValue = "#696969"
                    }
                }
                uiProperty.textColor = defaultValue

                // Setting apply filter property data
                val applyUiProperty = uiProperties!!.filterApplyButton
                // Each apply button value is filled from the data only while it is empty.
                // optString returns "" for a missing key, so a value can stay empty, and
                // onCreateView then skips the matching setter.
                if (StringUtils.isNullOrEmpty(applyUiProperty.text)) {
                    applyUiProperty.text = preferenceCenterData.optString(
                        "PCenterApplyFiltersText"
                    )
                }
                if (StringUtils.isNullOrEmpty(applyUiProperty.textColor)) {
                    applyUiProperty.textColor = preferenceCenterData.optString("PcButtonTextColor")
                }
                if (StringUtils.isNullOrEmpty(applyUiProperty.backgroundColor)) {
                    applyUiProperty.backgroundColor = preferenceCenterData.optString("PcButtonColor")
                }

                // Setting clear filter property data
                val clearUiProperty = uiProperties!!.titleTextProperty
                // The title property takes the cancel-filters text and PcTextColor. These later
                // drive the cancel content description, the icon tint and the title color.
                if (StringUtils.isNullOrEmpty(clearUiProperty.text)) {
                    clearUiProperty.text = preferenceCenterData.optString(
                        "PCenterCancelFiltersText"
                    )
                }
                if (StringUtils.isNullOrEmpty(clearUiProperty.textColor)) {
                    clearUiProperty.textColor = preferenceCenterData.optString("PcTextColor")
                }
                if (StringUtils.isNullOrEmpty(uiProperties!!.itemTextProperty.textColor)) {
                    uiProperties!!.itemTextProperty.text = preferenceCenterData.optString("PcTextColor")
                }
            }
        } catch (e: JSONException) {
            // Any value already assigned before the failure stays in uiProperties.
            OTLogger.log(
                "VendorListFilter",
                Log.ERROR,
                "failed to initialize SDK list filter data, e: $e"
            )
        }
    }

    /**
     * The listeners are attached when the dialog is shown, because that is when the
     * BottomSheetDialog instance is captured for later setupDialog calls.
     */
    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { dialogInterface ->
            val sheetDialog = dialogInterface as BottomSheetDialog
            bottomSheetDialog = sheetDialog
            MobileDataUtils.setupDialog(fragmentContext, sheetDialog)

            // Automatic cancel is disabled, so outside taps do nothing and back is handled only by
            // the key listener. That listener restores savedFilters before dismissing.
            sheetDialog.setCancelable(false)
            sheetDialog.setCanceledOnTouchOutside(false)
            sheetDialog.setOnKeyListener { _, keyCode, event ->
                if (MobileDataUtils.isBackKeyEvent(keyCode, event)) {
                    currentFilters = savedFilters
                    dismiss()
                }

                // Returning false leaves every key event unconsumed, including the back press that
                // triggered the dismiss.
                return@setOnKeyListener false
            }
        }

        return dialog
    }

    /**
     * Clicks from any other view id are ignored.
     */
    final override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_apply_filter -> applyFilters()
            R.id.ot_cancel_filter -> {
                // Reverting back filters to previous state
                currentFilters = savedFilters
                dismiss()
            }
        }
    }

    // Action 1 applies the selected filters
    final override fun onFilterAction(actionType: Int) {
        // Any other action type is ignored.
        if (actionType == 1) {
            applyFilters()
        }
    }

    /**
     * Logs the adapter's current selection, hands that same map to listener and then dismisses.
     * Both adapter and listener must be non-null here.
     */
    private fun applyFilters() {
        val filterAdapter = adapter!!
        // Log considering filters
        OTLogger.log(
            "OneTrust",
            Log.INFO,
            "Purposes to pass on apply filters : " + filterAdapter.selectedFilters
        )

        // pass on apply filters
        listener!!.onFiltersApplied(filterAdapter.selectedFilters)
        // Dismissal comes after the listener call, so the listener sees the selection while the
        // sheet is still attached.
        dismiss()
    }

    /**
     * Rereads preferences on every access. Group JSON is resolved from the same default-user or
     * profile-scoped store as initializeSdkListData, but the multi-profile flag is read through
     * PreferenceHelper.getBoolean. The result is an empty array when nothing is stored, and a
     * malformed group string throws JSONException to the caller.
     */
    val pcGroups: JSONArray
        get() {
            val ctx = fragmentContext
            // fragmentContext is dereferenced with !!, so this property can be read only after
            // onCreateView has set it.
            ContextValidator.initContextState(ctx!!, "ctx", ctx, ctx)

            var sharedPreferences: SharedPreferences =
                ctx.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                    Context.MODE_PRIVATE
                )


            val isMultiProfile: Boolean =
                if (CmpConfig.isCmpEnabled) {
                    PreferenceHelper.getBoolean(
                        false,
                        PreferencesFactory(ctx, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
                            .getPreferences(),
                        "OT_ENABLE_MULTI_PROFILE"
                    )
                } else {
                    PreferenceHelper.getBoolean(
                        false,
                        PreferencesFactory(ctx, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
                            .getPreferences(),
                        "OT_ENABLE_MULTI_PROFILE"
                    )
                }

            if (isMultiProfile) {
                val activeprofileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                if (CmpConfig.isCmpEnabled) {
                    OTLogger.log(
                        "OTCMP",
                        Log.DEBUG,
                        "activeprofileId = " + activeprofileId
                    )
                    sharedPreferences =
                        MultiProfilePreferences(ctx, sharedPreferences, activeprofileId)
                } else {
                    sharedPreferences =
                        ProfilePreferences(ctx, sharedPreferences, activeprofileId)
                }
            }

            // The consent map is read through PreferenceReader with a null default, while the
            // legitimate-interest map is read directly.
            val consentStatusMap = PreferenceReader.getPreferenceString(
                sharedPreferences, "OT_CMP_CONSENT_STATUS_MAP", null, sharedPreferences
            )

            val liStatusMap = sharedPreferences.getString("OT_CMP_LI_STATUS_MAP", null)

            // The status maps are only parsed, so malformed data throws here
            if (!consentStatusMap.isNullOrEmpty()) {
                JSONObject(consentStatusMap)
            }

            if (!liStatusMap.isNullOrEmpty()) {
                JSONObject(liStatusMap)
            }

            // saved preference center group data
            val groupsString = sharedPreferences.getString("OT_CMP_PC_GROUPS", "")
            var preferenceCentersDetails = JSONArray()
            // An empty or missing OT_CMP_PC_GROUPS value leaves the empty array in place, so the
            // filter list shows no rows.
            if (!groupsString.isNullOrEmpty()) {

                preferenceCentersDetails = JSONArray(groupsString)
            }

            return preferenceCentersDetails
        }


    /**
     * After rotation or a similar change, the dialog setup is reapplied to the stored sheet; it is
     * still null if the sheet was never shown.
     */
    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        MobileDataUtils.setupDialog(fragmentContext, bottomSheetDialog)
    }

    /**
     * Callback for the applied selection. It is called once per apply, with the adapter's
     * selectedFilters, just before the sheet is dismissed.
     */
    interface FilterListener {
        fun onFiltersApplied(filters: Map<String, String>)
    }
}
