/*
 * Shows the consent banner on a TV screen and steers D-pad and screen-reader focus between a
 * scrollable text pane, the action buttons, the close controls and an optional QR code.
 * onCreateView binds the views, parses a BannerProperty and calls updateUi, which lays out,
 * colours and fills the views and picks the initial focus. updateUi then posts updateFocusLinks,
 * which measures the text to decide whether the pane scrolls and rewires nextFocus ids to match.
 * Three bridge views forward any focus they gain through companion helpers to the last focused
 * button, a close control, the QR code or the remembered detail item. Select presses on the
 * buttons are reported to focusListener, and focus changes restyle the buttons and record
 * lastFocusedButton. The flags isBottomLayout, contentScrollable, pendingFocusRedirect and
 * focusRequested are shared state that later focus decisions read, so updateUi has to run before
 * the wiring that depends on them.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.BooleanHelper
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Internal.ThemeUtils
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Internal.Network.NetworkConnectivity
import com.lansano.otpublishers.headless.Internal.Network.hasOfflineData
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.CmpUiPropertyParser
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.extensions.ImageLoader
import com.lansano.otpublishers.headless.cmp.ui.helper.AccessibilityViewHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.cmp.ui.tv.TvButtonsHelper
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.BannerProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ButtonProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.CloseButtonProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty
import com.lansano.otpublishers.headless.qrcode.OTQRCodeUtils
import java.net.MalformedURLException
import java.net.URL

/**
 * Acts as its own key and focus listener for the buttons and close controls, so onKey and
 * onFocusChange branch on the view id.
 */
class OTBannerTVFragment : Fragment(), View.OnKeyListener, View.OnFocusChangeListener {

    lateinit var tvBannerTitle: TextView
    lateinit var tvBannerDesc: TextView
    lateinit var btnAcceptTV: Button
    lateinit var btnRejectTV: Button
    lateinit var btnManagePrefTV: Button
    lateinit var bannerBGLayout: RelativeLayout
    lateinit var buttonLayoutBottom: LinearLayout
    lateinit var buttonLayoutBottomDivider: View
    lateinit var linearLayoutButtonRight: LinearLayout
    lateinit var closeLayout: LinearLayout
    lateinit var iabTitle: TextView
    lateinit var iabDesc: TextView
    lateinit var bannerClose: ImageButton
    lateinit var bannerLogo: ImageView
    lateinit var bannerDescriptionTextAfterTitle: TextView
    lateinit var bannerDescriptionTextAfterDesc: TextView
    lateinit var bannerDescriptionTextAfterDPD: TextView
    lateinit var closeIconText: TextView
    lateinit var btnVendorListLinkTV: Button

    lateinit var btnCloseText: Button
    lateinit var qrCode: ImageView
    lateinit var qrCodeLyt: LinearLayout
    lateinit var qrCodeText: TextView
    lateinit var nestedScrollView: NestedScrollView
    lateinit var downButtonRedirectorView: View
    lateinit var rightFocusRedirectorView: View
    lateinit var movingFocusFromButtonView: View
    lateinit var progressBar: LinearLayout

    /**
     * Detail item that focus returns to when it re-enters the text pane: first the top visible
     * text view chosen by focusFirstVisibleItem, later whichever item last held focus, through
     * trackDetailFocus. Being lateinit, it must be assigned before focusContentOrClose or
     * moveFocusFromOutside read it.
     */
    lateinit var firstFocusedDetailViewItem: View

    /**
     * Set in onCreate; the hostActivity!! calls in onCreateView and later rely on that having run
     * first.
     */
    @JvmField
    var hostActivity: FragmentActivity? = null
    @JvmField
    var focusListener: TvContainerFragment? = null
    /**
     * Read from the OT_TV_FOCUSED_BTN argument. 0 gives the default initial focus and the spoken
     * title; 1 focuses manage preferences and arms pendingFocusRedirect; 2 focuses the vendor list
     * link; other values request no focus.
     */
    @JvmField
    var focusedButton = 0
    /**
     * Records whether initial focus went to a close control; updateFocusLinks recomputes it from
     * the close button properties and uses it to decide whether the text pane may stay
     * unfocusable.
     */
    @JvmField
    var focusRequested = false
    @JvmField
    var otConfiguration: OTConfiguration? = null
    /**
     * Starts true and is replaced in updateFocusLinks once text heights are measured;
     * focusContentOrClose reads it to skip the pane when all text fits.
     */
    @JvmField
    var contentScrollable = true
    /**
     * Set by updateUi from the layout property; selects between the bottom button row and the
     * right column in the focus-routing decisions.
     */
    @JvmField
    var isBottomLayout = false
    /**
     * Code of the button that last gained focus: 1 accept, 2 reject, 3 manage preferences, 4
     * vendor list link, the same codes focusButtonByIndex takes, so the bridges can send focus
     * back. It stays 0 until a button is focused, and 0 makes focusButtonByIndex fall back to
     * focusInitialButton.
     */
    @JvmField
    var lastFocusedButton = 0
    /**
     * Detail-pane views in the order onCreateView adds them, scroll view first;
     * focusFirstVisibleItem scans it forwards and lockFocusToLastVisibleItem backwards.
     */
    @JvmField
    val focusableViews = ArrayList<View>()
    @JvmField
    var accessibilityHelper: AccessibilityUtils? = null
    /**
     * One-shot flag armed when the banner opens with manage preferences preselected; the next exit
     * from the buttons into the pane goes to the scroll view itself and clears it.
     */
    @JvmField
    var pendingFocusRedirect = false
    /**
     * Holds a default BannerProperty until onCreateView replaces it with the parsed one.
     */
    @JvmField
    var uiProperties: BannerProperty? = BannerProperty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GlobalOptOutDSARManager.startSession(activity)
        // Keeps this fragment instance, with fields such as focusedButton and lastFocusedButton,
        // across configuration changes.
        retainInstance = true
        hostActivity = activity
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When ThemeUtils asks for it, inflation goes through a clone of the inflater bound to an
        // AppCompat light no-action-bar theme, so the layout inflates under that theme.
        val view =
            if (ThemeUtils.shouldUseAppCompatTheme(hostActivity!!)) {
                val contextThemeWrapper = ContextThemeWrapper(hostActivity, R.style.Theme_AppCompat_Light_NoActionBar)
                val newInflater = inflater.cloneInContext(contextThemeWrapper)
                newInflater.inflate(R.layout.fragment_ot_tv_banner, container, false)
            } else {
                inflater.inflate(R.layout.fragment_ot_tv_banner, container, false)
            }
        // Parsed before any view is bound; updateUi and all the focus code read the banner
        // settings from here.
        uiProperties =
            CmpUiPropertyParser(22, hostActivity!!).parseBannerData(false)

        nestedScrollView = view.findViewById(R.id.banner_detail_pane_tv)
        // The retained instance outlives its views: only this view's own are listed
        focusableViews.clear()
        // Order matters: scroll view, additional text after title, description, additional text
        // after description, DPD title, DPD description, additional text after DPD. The banner
        // title is not in the list.
        focusableViews.add(nestedScrollView)

        bannerDescriptionTextAfterTitle = view.findViewById(R.id.banner_ad_after_title_tv)
        focusableViews.add(bannerDescriptionTextAfterTitle)

        tvBannerDesc = view.findViewById(R.id.banner_desc_tv)
        focusableViews.add(tvBannerDesc)

        bannerDescriptionTextAfterDesc = view.findViewById(R.id.banner_ad_after_desc_tv)
        focusableViews.add(bannerDescriptionTextAfterDesc)

        iabTitle = view.findViewById(R.id.banner_iab_title_tv)
        focusableViews.add(iabTitle)

        iabDesc = view.findViewById(R.id.banner_iab_desc_tv)
        focusableViews.add(iabDesc)

        bannerDescriptionTextAfterDPD = view.findViewById(R.id.banner_ad_after_dpd_tv)
        focusableViews.add(bannerDescriptionTextAfterDPD)

        // The action buttons are bound but not listed as detail views; updateUi moves them into
        // whichever button container the layout uses.
        btnAcceptTV = view.findViewById(R.id.btn_accept_TV)
        btnRejectTV = view.findViewById(R.id.btn_reject_TV)
        btnManagePrefTV = view.findViewById(R.id.btn_mp_TV)

        tvBannerTitle = view.findViewById(R.id.banner_title_tv)

        bannerBGLayout = view.findViewById(R.id.ot_banner_main)

        bannerClose = view.findViewById(R.id.tv_close_banner)
        bannerLogo = view.findViewById(R.id.ot_tv_banner_logo)
        btnVendorListLinkTV = view.findViewById(R.id.btn_VL_link_TV)

        btnCloseText = view.findViewById(R.id.tv_close_banner_text)

        buttonLayoutBottom = view.findViewById(R.id.button_layout_bottom)
        buttonLayoutBottomDivider = view.findViewById(R.id.button_layout_bottom_divider)
        linearLayoutButtonRight = view.findViewById(R.id.button_layout)

        qrCodeLyt = view.findViewById(R.id.tv_qr_code_banner)
        qrCode = view.findViewById(R.id.qrcode_img_tv_banner)
        qrCodeText = view.findViewById(R.id.tv_qr_code_text_banner)
        closeLayout = view.findViewById(R.id.tv_close_frame)
        closeIconText = view.findViewById(R.id.ot_tv_close_icon_text)

        // Bridge views: each hands focus on as soon as it gains it, through the forwarders
        // installed in setKeyAndFocusListeners.
        downButtonRedirectorView = view.findViewById(R.id.banner_detail_down_focus_redirector)
        rightFocusRedirectorView = view.findViewById(R.id.banner_accessibility_focus_bridge_right)
        movingFocusFromButtonView = view.findViewById(R.id.banner_accessibility_out_of_button)
        TvButtonsHelper.focusBridgesOnlyByRoute(view, R.id.banner_detail_down_focus_redirector,
            R.id.banner_accessibility_focus_bridge_right, R.id.banner_accessibility_out_of_button)
        progressBar = view.findViewById(R.id.ot_progress_banner)

        // The close icon points right to itself, so D-pad right cannot leave it.
        AccessibilityViewHelper.setNextFocusRight(bannerClose, R.id.tv_close_banner)
        setKeyAndFocusListeners()

        // focusedButton stays 0 when the argument is absent.
        arguments?.let {
            if (it.containsKey("OT_TV_FOCUSED_BTN")) {
                focusedButton = it.getInt("OT_TV_FOCUSED_BTN")
            }
        }
        // Init accessibility helper
        accessibilityHelper = AccessibilityUtils
        // updateUi sets isBottomLayout and the visibilities of the close controls and QR block
        // that the code below reads, so it must run before it.
        updateUi()
        // Left from the title stays on the title; right does too when no close control is shown,
        // otherwise right keeps its layout default.
        AccessibilityViewHelper.setNextFocusLeft(tvBannerTitle, tvBannerTitle.id)

        if (!isCloseVisible()) {
            AccessibilityViewHelper.setNextFocusRight(tvBannerTitle, tvBannerTitle.id)
        }

        // Right from a detail view goes to the right bridge in the right-column layout, or in the
        // bottom layout when a close control shows; forwardFocusToRight then picks a button or
        // close control. In the bottom layout without close controls it goes to the bridge, and so
        // to the QR code, only when the accessibility manager is available and the QR block shows;
        // otherwise it stays put.
        for (view in focusableViews) {

            if (!isBottomLayout) {
                AccessibilityViewHelper.setNextFocusRight(
                    view,
                    R.id.banner_accessibility_focus_bridge_right
                )
            } else if (isCloseVisible()) {
                AccessibilityViewHelper.setNextFocusRight(
                    view,
                    R.id.banner_accessibility_focus_bridge_right
                )
            } else {
                val accessibilityManager =
                    accessibilityHelper?.getAccessibilityManager(hostActivity!!)
                if (accessibilityManager != null && isQrCodeVisible()) {
                    AccessibilityViewHelper.setNextFocusRight(
                        view,
                        R.id.banner_accessibility_focus_bridge_right
                    )
                } else {
                    AccessibilityViewHelper.setNextFocusRight(view, view.id)
                }
            }
        }
        // Left from any detail view is a dead end, keeping focus inside the pane.
        for (view in focusableViews) {
            AccessibilityViewHelper.setNextFocusLeft(view, view.id)
        }

        view.accessibilityDelegate = object : View.AccessibilityDelegate() {}

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        KeyEventHelper.setupKeyNavigation(view, hostActivity)

        // Ends downward navigation at the last visible detail item before the first visible one is
        // picked as the refocus target.
        lockFocusToLastVisibleItem()
        focusFirstVisibleItem()

        val activity: FragmentActivity? = hostActivity
        // Only an ordinary open, with no preselected button, reads out the title and landing text:
        // title "Your privacy" and landing text "Choose below" become "Your privacy. Choose
        // below".
        if (focusedButton == 0 && activity != null) {

            val bannerText: String =
                tvBannerTitle.text.toString() + ". " + uiProperties?.bannerLandingDescription
            AccessibilityUtils.announceTextDelayed(activity, bannerText)
        }
    }
    /**
     * Sends key presses from the buttons, close controls, QR views and scroll view to onKey, and
     * focus changes from the buttons and close controls to onFocusChange. Each bridge view gets
     * its own companion forwarder, so a bridge that gains focus moves it on at once.
     */
    fun setKeyAndFocusListeners() {
        btnAcceptTV.setOnKeyListener(this@OTBannerTVFragment)
        btnRejectTV.setOnKeyListener(this@OTBannerTVFragment)
        btnManagePrefTV.setOnKeyListener(this@OTBannerTVFragment)
        bannerClose.setOnKeyListener(this@OTBannerTVFragment)
        btnVendorListLinkTV.setOnKeyListener(this@OTBannerTVFragment)
        btnCloseText.setOnKeyListener(this@OTBannerTVFragment)
        qrCode.setOnKeyListener(this@OTBannerTVFragment)
        qrCodeText.setOnKeyListener(this@OTBannerTVFragment)
        nestedScrollView.setOnKeyListener(this@OTBannerTVFragment)
        closeLayout.setOnKeyListener(this@OTBannerTVFragment)
        closeLayout.onFocusChangeListener = this@OTBannerTVFragment
        btnAcceptTV.onFocusChangeListener = this@OTBannerTVFragment
        btnRejectTV.onFocusChangeListener = this@OTBannerTVFragment
        btnManagePrefTV.onFocusChangeListener = this@OTBannerTVFragment
        btnVendorListLinkTV.onFocusChangeListener = this@OTBannerTVFragment
        btnCloseText.onFocusChangeListener = this@OTBannerTVFragment
        bannerClose.onFocusChangeListener = this@OTBannerTVFragment
        downButtonRedirectorView.onFocusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                forwardFocusFromDetail(
                    this@OTBannerTVFragment,
                    v,
                    hasFocus
                )
            }
        rightFocusRedirectorView.onFocusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                forwardFocusToRight(
                    this@OTBannerTVFragment,
                    v,
                    hasFocus
                )
            }
        movingFocusFromButtonView.onFocusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                moveFocusFromOutside(
                    this@OTBannerTVFragment,
                    v,
                    hasFocus
                )
            }
    }

    /**
     * Only the select key (D-pad centre or Enter) on these controls triggers an action here. Only the
     * vendor list link consumes the event.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // The checks are independent and each passes a code to focusListener.onButtonAction, doing
        // nothing while focusListener is null; manage preferences instead asks focusListener to
        // fetch preference-center data, passing true.
        if (v.id == R.id.btn_accept_TV &&
            KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER
        ) {
            focusListener?.onButtonAction(11)
        }
        if (v.id == R.id.btn_reject_TV &&
            KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER
        ) {
            focusListener?.onButtonAction(12)
        }
        if (v.id == R.id.btn_mp_TV &&
            KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER
        ) {
            focusListener?.fetchPreferenceCenterData(true)
        }
        if (v.id == R.id.tv_close_banner &&
            KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER
        ) {
            focusListener?.onButtonAction(13)
        }
        if (v.id == R.id.tv_close_banner_text &&
            KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER
        ) {
            focusListener?.onButtonAction(16)
        }
        if (v.id == R.id.btn_VL_link_TV &&
            KeyEventHelper.resolveKeyCode(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER
        ) {
            focusListener?.onButtonAction(15)
            return true
        }
        return false
    }

    /**
     * The catch covers a progressBar that is not yet bound, as when this is called before
     * onCreateView; the failure is only logged.
     */
    fun hideProgressBar() {
        try {
            progressBar.visibility = View.GONE
        } catch (ex: Exception) {
            OTLogger.error("OTBannerTVFragment", "Error hiding progress bar: ${ex.message}")
        }
    }

    /**
     * Restyles a control for both focus gain and loss using its own ButtonProperty, and records
     * lastFocusedButton on gain only.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (v.id == R.id.btn_accept_TV) {
            if (hasFocus) {
                lastFocusedButton = 1
            }
            KeyEventHelper.applyButtonFocusStyle(hasFocus, btnAcceptTV, uiProperties?.acceptAllButton)
        }
        if (v.id == R.id.btn_reject_TV) {
            if (hasFocus) {
                lastFocusedButton = 2
            }
            KeyEventHelper.applyButtonFocusStyle(hasFocus, btnRejectTV, uiProperties?.rejectAllButton)
        }
        if (v.id == R.id.btn_mp_TV) {
            if (hasFocus) {
                lastFocusedButton = 3
            }
            KeyEventHelper.applyButtonFocusStyle(hasFocus, btnManagePrefTV, uiProperties?.showPreferencesButton)
        }
        if (v.id == R.id.btn_VL_link_TV) {
            if (hasFocus) {
                lastFocusedButton = 4
            }
            KeyEventHelper.applyButtonFocusStyle(hasFocus, btnVendorListLinkTV, uiProperties?.vendorListButton)
        }
        // Close text is styled as a normal button unless shown as text; as text it takes the focus
        // style plus an underline on gain and link colours against the banner background on loss.
        // Nothing happens when the close button has no ButtonProperty.
        if (v.id == R.id.tv_close_banner_text) {
            kotlin.run {
                val buttonProperty = uiProperties?.closeButton?.button ?: return@run
                if (uiProperties?.closeButton?.showAsText != true) {
                    KeyEventHelper.applyButtonFocusStyle(
                        hasFocus,
                        btnCloseText,
                        buttonProperty
                    )
                } else {
                    val bgColor = uiProperties?.closeButton?.button?.backgroundColor
                    val bannerBackgroundColor = uiProperties?.backgroundColor
                    if (hasFocus) {
                        KeyEventHelper.applyButtonFocusStyle(true, btnCloseText, buttonProperty)
                        btnCloseText.paintFlags =
                            btnCloseText.paintFlags or Paint.UNDERLINE_TEXT_FLAG // Underline the text
                    } else {
                        KeyEventHelper.applyTextButtonColors(btnCloseText, bgColor, bannerBackgroundColor)
                    }
                }
                // The 5-pixel padding on each side is reapplied on every focus change, matching
                // what updateUi sets.
                btnCloseText.setPadding(5, 5, 5, 5)
            }
        }
        // The close icon takes its focus colours from the accept-all button's properties, not from
        // the close button's own.
        if (v.id == R.id.tv_close_banner) {
            kotlin.run {
                val buttonPair = uiProperties?.acceptAllButton ?: return@run
                updateCloseButtonState(hasFocus, buttonPair)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // Stops ongoing accessibility speech when the banner pauses, on API 23 and above only;
            // failures are logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hostActivity?.let {
                    if (accessibilityHelper != null) {
                        accessibilityHelper?.interruptAccessibility(it)
                    }
                }
            }
        } catch (e: Exception) {
            OTLogger.error("OTBannerTVFragment", "Error stopping accessibility reading: ${e.message}")
        }
    }

    /**
     * Reflects what setQrCodeIfConfigured set; before updateUi runs it reports the layout default.
     */
    fun isQrCodeVisible(): Boolean {
        return qrCodeLyt.visibility == View.VISIBLE
    }

    /**
     * True if either close control is VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    fun isCloseVisible(): Boolean {
        return btnCloseText.visibility == View.VISIBLE  ||  bannerClose.visibility == View.VISIBLE
    }

    /**
     * Picks the first VISIBLE TextView in focusableViews whose parent is shown as
     * firstFocusedDetailViewItem. The scroll view at index 0 is passed over because it is not a
     * TextView; with no text after the title, the description becomes the item.
     */
    fun focusFirstVisibleItem() {
        for (i in focusableViews.indices) {
            val view = focusableViews[i]
            if (view.visibility == View.VISIBLE) {
                OTLogger.info(
                    "OTCMP",
                    "OTBannerTVFragment" + "Checking the first visible item $i"
                )
                OTLogger.info(
                    "OTCMP",
                    "OTBannerTVFragment" + "Checking the first visible item " + view.javaClass.name
                )
                if (view is TextView) {
                    if (setFirstVisibleView(view)) {
                        return
                    }
                }
            }
        }
    }

    /**
     * Rejects the view when its parent ViewGroup is not VISIBLE, so the caller moves on to the
     * next view.
     */
    fun setFirstVisibleView(view: TextView): Boolean {
        val parent = view.parent
        if (parent is ViewGroup && parent.visibility != View.VISIBLE) {
            return false
        }
        OTLogger.info(
            "OTCMP",
            "OTBannerTVFragment" + "First visible view " + ", view : " + view.javaClass.name
        )
        firstFocusedDetailViewItem = view
        return true
    }

    /**
     * Walks focusableViews from the end; the first VISIBLE view that lockFocusDownToView accepts
     * gets its down and forward links, and the rest are left alone. If every text view is hidden,
     * the scroll view at index 0 is reached last.
     */
    fun lockFocusToLastVisibleItem() {
        for (i in focusableViews.size downTo 1) {
            val view: View = focusableViews[i - 1]
            if (view.visibility == View.VISIBLE) {
                OTLogger.info(
                    "OTCMP",
                    "OTBannerTVFragment" + "Locking the Focus to the last visible item $i"
                )
                OTLogger.info(
                    "OTCMP",
                    "OTBannerTVFragment" + "Locking the Focus to the last visible item " + view.javaClass.name
                )
                // A RecyclerView ends the search without being linked.
                if (view is RecyclerView || lockFocusDownToView(view)) {
                    return
                }
            }
        }
    }

    /**
     * Refuses views in a hidden parent, as setFirstVisibleView does. In the bottom layout, down
     * and forward lead to the bridge that returns focus to the last focused button; in the
     * right-column layout they point at the view itself, so D-pad down stops there.
     */
    fun lockFocusDownToView(view: View): Boolean {
        val parent = view.parent
        if (parent is ViewGroup && parent.visibility != View.VISIBLE) {
            return false
        }

        OTLogger.info(
            "OTCMP",
            "OTBannerTVFragment" +
                    "Locked the Focus to the last visible item confirmed , " +
                    "view : " + view.javaClass.name
        )

        if (isBottomLayout) {
            view.nextFocusDownId = R.id.banner_detail_down_focus_redirector
            view.nextFocusForwardId = R.id.banner_detail_down_focus_redirector
        } else {
            view.nextFocusDownId = view.id
            view.nextFocusForwardId = view.id
        }
        // Stop the logic from continuing for the remaining views
        return true
    }

    /**
     * Lays out the buttons for the configured layout, fills and colours texts, logo, close
     * controls and QR block, requests initial focus, and schedules updateFocusLinks.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    fun updateUi() {
        // Case-insensitive match: "Bottom" and "bottom" both choose the bottom row; any other
        // value, or null, gives the right column.
        if (uiProperties?.layout.equals("bottom", true)) {
            isBottomLayout = true
            buttonLayoutBottom.visibility = View.VISIBLE
            buttonLayoutBottomDivider.visibility = View.VISIBLE
            linearLayoutButtonRight.visibility = View.GONE
            // Both branches detach the four buttons from the right column before arrangeButtons
            // places them in the chosen container; a missing position counts as 0.
            linearLayoutButtonRight.removeView(btnAcceptTV)
            linearLayoutButtonRight.removeView(btnRejectTV)
            linearLayoutButtonRight.removeView(btnManagePrefTV)
            linearLayoutButtonRight.removeView(btnVendorListLinkTV)
            val buttons = listOf(
                btnAcceptTV to (uiProperties?.acceptAllButton?.position ?: 0),
                btnRejectTV to (uiProperties?.rejectAllButton?.position ?: 0),
                btnManagePrefTV to (uiProperties?.showPreferencesButton?.position ?: 0),
                btnVendorListLinkTV to (uiProperties?.vendorListButton?.position ?: 0)
            )
            TvButtonsHelper.arrangeButtons(buttonLayoutBottom, buttons, true, btnCloseText)
        } else {
            isBottomLayout = false
            buttonLayoutBottom.visibility = View.GONE
            buttonLayoutBottomDivider.visibility = View.GONE
            linearLayoutButtonRight.visibility = View.VISIBLE
            linearLayoutButtonRight.removeView(btnAcceptTV)
            linearLayoutButtonRight.removeView(btnRejectTV)
            linearLayoutButtonRight.removeView(btnManagePrefTV)
            linearLayoutButtonRight.removeView(btnVendorListLinkTV)
            val buttons = listOf(
                btnAcceptTV to (uiProperties?.acceptAllButton?.position ?: 0),
                btnRejectTV to (uiProperties?.rejectAllButton?.position ?: 0),
                btnManagePrefTV to (uiProperties?.showPreferencesButton?.position ?: 0),
                btnVendorListLinkTV to (uiProperties?.vendorListButton?.position ?: 0)
            )
            TvButtonsHelper.arrangeButtons(linearLayoutButtonRight, buttons, false, btnCloseText)
        }

        // Each of these views hides when its text is empty; see applyTextProperty.
        applyTextProperty(tvBannerTitle, uiProperties?.title)
        applyTextProperty(tvBannerDesc, uiProperties?.description)
        applyTextProperty(iabTitle, uiProperties?.dpdTitle)
        applyTextProperty(iabDesc, uiProperties?.dpdDescription)

        val adPosition = uiProperties?.additionalDescriptionPlacement
        val adDetails = uiProperties?.additionalDescription
        // The additional description is shown only when it has text and show is "true" in any
        // case; any position other than AfterTitle or AfterDPD places it after the description.
        if (adDetails?.let { !StringUtils.isNullOrEmpty(it.text) && "true".equals(it.show, true) } == true) {
            // Placement "AfterDPD" with text "Extra" and show "TRUE" fills
            // bannerDescriptionTextAfterDPD, but "afterdpd" falls to the after-description view
            // because this comparison is case-sensitive.
            val adTextView = when {
                adPosition == "AfterTitle" -> bannerDescriptionTextAfterTitle
                adPosition == "AfterDPD" -> bannerDescriptionTextAfterDPD
                else -> bannerDescriptionTextAfterDesc
            }

            // Colour falls back to gray when textColor cannot be parsed; the HTML text is set only
            // while the host activity is known.
            adTextView.let { title: TextView ->
                title.visibility = View.VISIBLE
                title.setTextColor(
                    ColorParser.parseColorOrDefault(Color.GRAY, adDetails.textColor)
                )
                hostActivity?.let {
                    TextStyleHelper.setHtmlText(it, title, adDetails.text)
                    title.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                }
            }
        }
        uiProperties?.let {
            setBannerLogo(it)
            // Banner and bottom-row backgrounds share one colour, white when it cannot be parsed.
            it.backgroundColor.let { bgColour ->
                bannerBGLayout.setBackgroundColor(
                    ColorParser.parseColorOrDefault(Color.WHITE, bgColour)
                )
                buttonLayoutBottom.setBackgroundColor(
                    ColorParser.parseColorOrDefault(Color.WHITE,bgColour)
                )
            }
            // The description text colour doubles as the divider colour and, on API 29 and above,
            // the scrollbar tint.
            it.description?.let { divider ->
                if (!divider.textColor.isNullOrEmpty()) {
                    val color =
                        ColorParser.parseColorOrDefault(Color.GRAY, divider.textColor)
                    buttonLayoutBottomDivider.setBackgroundColor(color)
                    // Tint the scrollbar with the divider color
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        nestedScrollView.verticalScrollbarThumbDrawable?.setTint(
                            color
                        )
                        // The track keeps the thumb's RGB at alpha 50 of 255: thumb #FF3366CC
                        // gives track #323366CC.
                        val trackColor = Color.argb(50, Color.red(color), Color.green(color), Color.blue(color))
                        nestedScrollView.verticalScrollbarTrackDrawable?.setTint(trackColor)
                    }
                }
            }
            // Accept, reject and manage preferences are always styled; the vendor list link only
            // when its property exists.
            KeyEventHelper.applyButtonStyle(it.acceptAllButton, btnAcceptTV)
            KeyEventHelper.applyButtonStyle(it.rejectAllButton, btnRejectTV)
            KeyEventHelper.applyButtonStyle(it.showPreferencesButton, btnManagePrefTV)
            it.vendorListButton?.let { button ->
                KeyEventHelper.applyButtonStyle(
                    button,
                    btnVendorListLinkTV
                )
            }

            val closeButton = it.closeButton
            // Gives the close icon its unfocused style up front, with the accept-all colours that
            // onFocusChange also uses.
            updateCloseButtonState(false, it.acceptAllButton)
            // The close frame shows if either control is visible or the text is shown as a link.
            if (closeButton.button?.visibility == View.VISIBLE || closeButton.showAsText || closeButton.imageProperty.visibility == View.VISIBLE) {
                closeLayout.visibility = View.VISIBLE
            } else {
                closeLayout.visibility = View.GONE
            }
            // The icon's voice-over text serves as both the visible label and the content
            // description, and label and icon take the icon's visibility value.
            closeIconText.text = closeButton.imageProperty.voiceOverText
            bannerClose.visibility = closeButton.imageProperty.visibility
            closeIconText.visibility = closeButton.imageProperty.visibility

            bannerClose.contentDescription = closeButton.imageProperty.voiceOverText

            // The close text is shown only when it has text; otherwise btnCloseText keeps its
            // layout visibility.
            if (!StringUtils.isNullOrEmpty(closeButton.button.text)) {
                btnCloseText.text = closeButton.button.text
                btnCloseText.visibility = View.VISIBLE
                if (closeButton.showAsText) {
                    val backgroundColor = closeButton.button.backgroundColor
                    KeyEventHelper.applyTextButtonColors(
                        btnCloseText,
                        backgroundColor,
                        it.backgroundColor
                    )
                } else {
                    KeyEventHelper.applyButtonStyle(closeButton.button, btnCloseText)
                }

                btnCloseText.setPadding(5, 5, 5, 5)
            }

            // The QR visibility set here feeds the focus wiring in onCreateView and
            // updateFocusLinks.
            setQrCodeIfConfigured(it)

            // With no preselection, focus goes to the first visible button or else a close
            // control; otherwise to the preselected button.
            if (focusedButton == 0) {
                focusInitialButton(closeButton)
            } else {
                focusPreselectedButton()
            }
        }
        // Deferred with post so updateFocusLinks reads heights measured during layout rather than
        // the zeros of unmeasured views.
        nestedScrollView.post {
            updateFocusLinks()
        }

        // With the accessibility manager available, initial focus is requested again, both titles
        // are marked as headings, and a visible title becomes focusable and important for
        // accessibility.
        hostActivity?.let {
            if (accessibilityHelper != null) {
                val accessibilityManager =
                    accessibilityHelper?.getAccessibilityManager(it)
                if (accessibilityManager != null) {
                    if (focusedButton == 0) {
                        uiProperties?.closeButton?.let { it1 -> focusInitialButton(it1) }
                    } else {
                        focusPreselectedButton()
                    }
                    ViewCompat.setAccessibilityHeading(iabTitle, true)
                    ViewCompat.setAccessibilityHeading(tvBannerTitle, true)
                    if (tvBannerTitle.visibility == View.VISIBLE) {
                        tvBannerTitle.isFocusableInTouchMode = true
                        tvBannerTitle.importantForAccessibility =
                            View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    }
                }
            }
        }
        btnManagePrefTV.accessibilityDelegate = ManagePreferencesButtonAccessibilityDelegate(this)
        btnAcceptTV.accessibilityDelegate =
            AcceptAllButtonAccessibilityDelegate(this)
        btnRejectTV.accessibilityDelegate =
            RejectAllButtonAccessibilityDelegate(this)
        btnVendorListLinkTV.accessibilityDelegate = VendorListButtonAccessibilityDelegate(this)
        btnCloseText.accessibilityDelegate = CloseTextAccessibilityDelegate(this)
        bannerClose.accessibilityDelegate = CloseButtonAccessibilityDelegate(this)
    }

    /**
     * Makes each detail view focusable and records each focus gain in firstFocusedDetailViewItem,
     * so focus re-entering the pane returns to the item last visited. It replaces any focus
     * listener those views had; updateFocusLinks calls it only when the pane must be reachable.
     */
    fun setupFocusableViews(views: ArrayList<View>) {
        var i = views.size - 1
        while (i >= 0) {
            val view = views[i]
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                trackDetailFocus(
                    this@OTBannerTVFragment,
                    v,
                    hasFocus
                )
            }
            i--
        }
    }

    /**
     * Focuses the first VISIBLE button in TvButtonsHelper.buttonEntries order; if none, the close
     * icon, then the close text. focusRequested records whether a close control was chosen and is
     * left untouched when a button was.
     */
    fun focusInitialButton(closeButtonProperty: CloseButtonProperty) {
        val buttons = TvButtonsHelper.buttonEntries.map { it.button }
        val view = buttons.firstOrNull {
            it.visibility == View.VISIBLE
        }
        if (view != null) {
            view.requestFocus()
        } else if (closeButtonProperty.imageProperty.visibility == View.VISIBLE) {
            focusRequested = true
            bannerClose.requestFocus()
        } else if (closeButtonProperty.button.visibility == View.VISIBLE) {
            focusRequested = true
            btnCloseText.requestFocus()
        } else {
            focusRequested = false
        }
    }

    /**
     * Shows the logo from the network when connected, from the configured pcLogo when offline, and
     * hides it when the logo property says not to show it.
     */
    fun setBannerLogo(bannerProperty: BannerProperty) {
        if (bannerProperty.logo.shouldShowLogo()) {
            if (NetworkConnectivity.isNetworkConnected(hostActivity!!)) {
                val logoURL = bannerProperty.logo.url
                var bannerLogoURL: String? = null
                try {
                    // The logo URL goes to getProxyDomainURLString wrapped as a banner-logo proxy
                    // type; a malformed URL is logged and leaves bannerLogoURL null, while
                    // loadImage still gets the plain logo URL.
                    bannerLogoURL = OTCustomConfigurator.getProxyDomainURLString(OTProxyType.BannerLogo(URL(logoURL)))
                } catch (e: MalformedURLException) {
                    OTLogger.error(
                        "TV_BANNER",
                        "Error while fetching Banner Logo using proxy" + e.message
                    )
                }
                ImageLoader.loadImage(
                    R.drawable.ic_ot,
                    10000,
                    bannerLogo,
                    bannerLogoURL,
                    logoURL, "Banner"
                )
            } else {
                // Offline, pcLogo is used only if offline data exists or the CMP is ready;
                // otherwise bannerLogo keeps what the layout gave it.
                if ((hasOfflineData(hostActivity!!) || CmpConfig.isCmpReady(hostActivity!!)) &&
                    otConfiguration?.pcLogo != null
                ) {
                    OTLogger.info(
                        "TV_BANNER",
                        "Device offline. Loading offline logo for Banner."
                    )
                    bannerLogo.setImageDrawable(otConfiguration!!.pcLogo)
                }
            }
        } else {
            bannerLogo.visibility = View.GONE
            if (tvBannerTitle.visibility == View.VISIBLE) {
                // With the logo gone, the title's start margin and start padding drop to 0 while
                // its other padding is kept.
                val rtlLayoutParams =
                    tvBannerTitle.layoutParams as? ViewGroup.MarginLayoutParams
                rtlLayoutParams?.apply {
                    marginStart = 0
                    tvBannerTitle.layoutParams = this
                }
                tvBannerTitle.setPaddingRelative(
                    0,
                    tvBannerTitle.paddingTop,
                    tvBannerTitle.paddingEnd,
                    tvBannerTitle.paddingBottom
                )
            }
        }
    }

    /**
     * The QR block shows only when showQrCode is true, the policy link URL is non-empty and
     * MobileDataUtils allows it for OT_BANNER. Any exception is logged, leaving whatever
     * visibility was already set.
     */
    fun setQrCodeIfConfigured(bannerProperty: BannerProperty) {
        try {
            val policyLink = bannerProperty.policyLinkProperty
            val qrCodeUrl = policyLink.url
            val isQrCodeEnabled =
                BooleanHelper.isTrue(policyLink.showQrCode) &&
                        !StringUtils.isNullOrEmpty(qrCodeUrl) &&
                        MobileDataUtils.shouldShowQrCode(activity, "OT_BANNER")
            qrCodeLyt.visibility = if (isQrCodeEnabled) View.VISIBLE else View.GONE
            if (isQrCodeEnabled) {
                val activity = activity
                if (hostActivity != null && accessibilityHelper != null) {
                    val accessibilityManager =
                        accessibilityHelper?.getAccessibilityManager(hostActivity!!)
                    if (accessibilityManager != null) {
                        // Made focusable only when the accessibility manager is available, so
                        // D-pad users without it pass over the QR block.
                        qrCodeLyt.isFocusable = true
                        qrCodeLyt.isFocusableInTouchMode = true
                        qrCodeLyt.importantForAccessibility =
                            View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    }
                }
                // The right column is shown whenever the QR block is, including in the bottom
                // layout where updateUi hid it.
                linearLayoutButtonRight.visibility = View.VISIBLE
                activity?.let {
                    OTQRCodeUtils.setQrCodeImage(
                        qrCodeUrl,
                        it,
                        bannerProperty.qrCodeBackgroundColor,
                        bannerProperty.linkTextProperty.textColor,
                        qrCode
                    )
                }
                // The custom caption and colour replace the layout ones only when non-empty.
                policyLink.qrCodeTextProperty.text?.let {
                    if (!StringUtils.isNullOrEmpty(it)) qrCodeText.text = it
                }
                bannerProperty.linkTextProperty.textColor?.let {
                    if (!StringUtils.isNullOrEmpty(it)) qrCodeText.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, it))
                }
                qrCodeText.text
                    .toString()
                    .let {
                        // The aria label's <X> token, matched ignoring case, becomes the caption:
                        // label "Scan for <X>" with caption "Privacy Policy" gives "Scan for
                        // Privacy Policy".
                        qrCodeLyt.contentDescription = bannerProperty.qrCodeAriaLabel.replace("<X>", it, true)
                    }
            }
        } catch (e: Exception) {
            OTLogger.error("TV_BANNER", "setQRCodeIfConfigured() : $e")
        }
    }

    /**
     * Maps focusedButton 1 to manage preferences, also arming pendingFocusRedirect, and 2 to the
     * vendor list link; any other value requests nothing.
     */
    fun focusPreselectedButton() {
        when (focusedButton) {
            1 -> {
                pendingFocusRedirect = true
                btnManagePrefTV.requestFocus()
            }

            2 -> {
                btnVendorListLinkTV.requestFocus()
            }
        }
    }

    /**
     * Chooses where focus goes when it leaves the bottom button row towards the content. If all
     * text fits, the description has no href and the accessibility manager is absent, focus goes
     * to the close icon or else the close text, and nowhere if neither shows. In every other case
     * the code below runs.
     */
    fun focusContentOrClose() {
        if (!contentScrollable &&
            uiProperties?.description?.text?.contains("href") != true
        ) {
            val accessibilityManager =
                accessibilityHelper?.getAccessibilityManager(hostActivity!!)
            // Without TalkBack, hand focus to whichever close control is shown
            if (accessibilityManager == null) {
                if (bannerClose.visibility == View.VISIBLE) {
                    bannerClose.requestFocus()
                    return
                }
                if (btnCloseText.visibility == View.VISIBLE) {
                    btnCloseText.requestFocus()
                }
                return
            }
        }
        // The flag is consumed here, so only the first exit after a preselected open lands on the
        // scroll view; later exits focus and announce the remembered detail item after a post.
        if (pendingFocusRedirect) {
            pendingFocusRedirect = false
            nestedScrollView.requestFocus()
        } else {
            firstFocusedDetailViewItem.let {
                nestedScrollView.post {
                    focusFirstDetailItemAndAnnounce(this)
                }
            }
        }
    }

    /**
     * Focused, the icon takes the focus style only when both focusColor and focusTextColor are
     * set, otherwise it keeps its current look. Unfocused, it always takes the normal style with
     * the description text colour, which also colours the icon label, gray if unparsable.
     */
    fun updateCloseButtonState(hasFocus: Boolean, buttonProperty: ButtonProperty) {
        val descriptionTextColor = uiProperties?.description?.textColor
        if (hasFocus) {
            if (!StringUtils.isNullOrEmpty(buttonProperty.focusColor) && !StringUtils.isNullOrEmpty(buttonProperty.focusTextColor)) {
                KeyEventHelper.applyCloseIconStyle(true, buttonProperty, bannerClose, descriptionTextColor)
            }
        } else {
            KeyEventHelper.applyCloseIconStyle(false, buttonProperty, bannerClose, descriptionTextColor)
            closeIconText.setTextColor(
                ColorParser.parseColorOrDefault(Color.GRAY, descriptionTextColor)
            )
        }
    }

    /**
     * Takes the lastFocusedButton codes; 0 falls back to focusInitialButton, and values outside 0
     * to 4 do nothing.
     */
    fun focusButtonByIndex(index: Int) {
        when (index) {
            0 -> {
                uiProperties?.closeButton?.let { focusInitialButton(it) }
            }

            1 -> {
                btnAcceptTV.requestFocus()
            }

            2 -> {
                btnRejectTV.requestFocus()
            }

            3 -> {
                btnManagePrefTV.requestFocus()
            }

            4 -> {
                btnVendorListLinkTV.requestFocus()
            }
        }
    }

    /**
     * A null property leaves the view untouched, and empty or null text hides it; otherwise the
     * view shows the HTML text in the parsed colour with a gray fallback, aligned to its start
     * edge when RTL is enabled.
     */
    fun applyTextProperty(
        view: TextView?,
        textProperty: TextProperty?,
    ) {
        textProperty?.apply {
            if (text.isNullOrEmpty()) {
                view?.visibility = View.GONE
            } else {
                view?.visibility = View.VISIBLE
                view?.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, textColor))
                hostActivity?.run {
                    view?.let {
                        TextStyleHelper.setHtmlText(this, it, textProperty.text)
                        if (RtlHelper.isRtlEnabled(this)) view.textAlignment =
                            View.TEXT_ALIGNMENT_VIEW_START
                    }
                }
            }
        }
    }

    /**
     * Decides whether the text pane scrolls, rewires nextFocus ids of buttons, close controls,
     * title and QR block for the layout and for whether the accessibility manager is available,
     * and finally sets the scroll view's focusability.
     */
    fun updateFocusLinks() {

        // The summed measured heights are scaled by fontScale and compared with the pane height:
        // heights 200, 60, 150 and 40 with the rest 0 sum to 450, times 1.3 gives 585, which
        // exceeds a 500-pixel pane, so contentScrollable becomes true.
        val scaleFactor = resources.configuration.fontScale

        val contentPaneHeight = ArrayList<Double>().apply {

            add(tvBannerDesc.measuredHeight.toDouble())
            add(tvBannerTitle.measuredHeight.toDouble())
            add(iabDesc.measuredHeight.toDouble())
            add(iabTitle.measuredHeight.toDouble())
            add(bannerDescriptionTextAfterDesc.measuredHeight.toDouble())
            add(bannerDescriptionTextAfterDPD.measuredHeight.toDouble())
            add(bannerDescriptionTextAfterTitle.measuredHeight.toDouble())
        }.sum().times(scaleFactor)
        contentScrollable = contentPaneHeight > nestedScrollView.height

        hostActivity?.let {
            val descriptionText = uiProperties?.description?.text ?: ""

            // Redirection into the pane is needed when it scrolls, when the description contains
            // "href", or when the accessibility manager is available.
            var needRedirectionToExtras = false

            if (contentScrollable ||
                descriptionText.contains("href") ||
                accessibilityHelper != null && accessibilityHelper?.getAccessibilityManager(
                    it
                ) != null
            ) {
                needRedirectionToExtras = true
            }
            // Without the accessibility manager, left from a close control goes to the
            // out-of-button bridge when the pane is worth entering and stays put otherwise; with
            // it, left goes to the title.
            if (accessibilityHelper!!.getAccessibilityManager(it) == null) {
                if (contentScrollable || descriptionText.contains("href")) {
                    AccessibilityViewHelper.setNextFocusLeft(
                        btnCloseText,
                        R.id.banner_accessibility_out_of_button
                    )
                    AccessibilityViewHelper.setNextFocusLeft(
                        bannerClose,
                        R.id.banner_accessibility_out_of_button
                    )
                }
            }

            if (accessibilityHelper!!.getAccessibilityManager(it) == null) {
                if (!contentScrollable && !descriptionText.contains("href")) {
                    AccessibilityViewHelper.setNextFocusLeft(btnCloseText, btnCloseText.id)
                    AccessibilityViewHelper.setNextFocusLeft(bannerClose, bannerClose.id)
                }
            }
            if (accessibilityHelper?.getAccessibilityManager(it) != null) {
                AccessibilityViewHelper.setNextFocusLeft(btnCloseText, R.id.banner_title_tv)
                AccessibilityViewHelper.setNextFocusLeft(bannerClose, R.id.banner_title_tv)
            }

            val isTalkBackEnabled =
                accessibilityHelper != null && accessibilityHelper?.getAccessibilityManager(
                    it
                ) != null

            // With the accessibility manager, up from either close control stays put.
            if (isTalkBackEnabled) {
                btnCloseText.nextFocusUpId = btnCloseText.id
                bannerClose.nextFocusUpId = bannerClose.id
            }

            // With the accessibility manager, left from a shown QR block enters the pane through
            // the out-of-button bridge when redirection is needed, and right from it stays put.
            if (isTalkBackEnabled && needRedirectionToExtras) {
                if (isQrCodeVisible()) {
                    AccessibilityViewHelper
                        .setNextFocusLeft(qrCodeLyt, R.id.banner_accessibility_out_of_button)
                }
            }

            if (isTalkBackEnabled && isQrCodeVisible()) {
                AccessibilityViewHelper.setNextFocusRight(qrCodeLyt, qrCodeLyt.id)
            }
            // The title's down and forward lead to the out-of-button bridge, whose handler
            // moveFocusFromOutside picks the next target.
            if (isTalkBackEnabled && needRedirectionToExtras) {
                tvBannerTitle.nextFocusForwardId = R.id.banner_accessibility_out_of_button
                tvBannerTitle.nextFocusDownId = R.id.banner_accessibility_out_of_button
            }

            // Bottom row: up from each visible button goes to the out-of-button bridge when
            // redirection is needed or a close control shows, else stays; down and forward stay;
            // left stops at the first visible button in buttonEntries order.
            if (isBottomLayout) {
                val buttons = TvButtonsHelper.buttonEntries.map { entry -> entry.button }
                var firstVisible = false
                for (view in buttons) {
                    val isAnyCloseButtonVisible =
                        btnCloseText.visibility == View.VISIBLE || bannerClose.visibility == View.VISIBLE
                    if (view.visibility == View.VISIBLE) {
                        val nextFocusUpId = if ((needRedirectionToExtras || isAnyCloseButtonVisible)) {
                            R.id.banner_accessibility_out_of_button
                        } else {
                            view.id
                        }
                        view.nextFocusUpId = nextFocusUpId
                        view.nextFocusDownId = view.id
                        view.nextFocusForwardId = view.id

                        if (!firstVisible) {
                            firstVisible = true
                            AccessibilityViewHelper.setNextFocusLeft(view, view.id)
                        }
                    }
                }
                // Right stops at the last visible button, closing both ends of the row.
                val lastVisibleButton = buttons.filter { button -> button.visibility == View.VISIBLE }.lastOrNull()
                lastVisibleButton?.let { button ->
                    AccessibilityViewHelper.setNextFocusRight(button, button.id)
                }

                // -------- Close controls --------------------
                if (needRedirectionToExtras && !isQrCodeVisible()) {
                    // Close controls, first matching case only: with redirection and no QR block,
                    // down and forward go to the out-of-button bridge; else without the
                    // accessibility manager, down goes there only if redirection is needed,
                    // otherwise to the down redirector, and forward always to the down redirector;
                    // else with it and no QR block, all go to the down redirector.
                    closeIconText.nextFocusDownId = R.id.banner_accessibility_out_of_button
                    btnCloseText.nextFocusDownId = R.id.banner_accessibility_out_of_button
                    bannerClose.nextFocusDownId = R.id.banner_accessibility_out_of_button
                    btnCloseText.nextFocusForwardId = R.id.banner_accessibility_out_of_button
                    bannerClose.nextFocusForwardId = R.id.banner_accessibility_out_of_button
                    closeIconText.nextFocusForwardId = R.id.banner_accessibility_out_of_button
                } else if (accessibilityHelper!!.getAccessibilityManager(
                        it
                    ) == null
                ) {
                    val nextFocusDownId = if (needRedirectionToExtras) {
                        R.id.banner_accessibility_out_of_button
                    } else {
                        R.id.banner_detail_down_focus_redirector
                    }
                    btnCloseText.nextFocusDownId = nextFocusDownId
                    bannerClose.nextFocusDownId = nextFocusDownId
                    btnCloseText.nextFocusForwardId =
                        R.id.banner_detail_down_focus_redirector
                    bannerClose.nextFocusForwardId =
                        R.id.banner_detail_down_focus_redirector
                } else if (isTalkBackEnabled && !isQrCodeVisible()) {
                    closeIconText.nextFocusDownId =
                        R.id.banner_detail_down_focus_redirector
                    btnCloseText.nextFocusDownId = R.id.banner_detail_down_focus_redirector
                    bannerClose.nextFocusDownId = R.id.banner_detail_down_focus_redirector

                    btnCloseText.nextFocusForwardId =
                        R.id.banner_detail_down_focus_redirector
                    bannerClose.nextFocusForwardId =
                        R.id.banner_detail_down_focus_redirector
                    closeIconText.nextFocusForwardId =
                        R.id.banner_detail_down_focus_redirector
                }

                // With the accessibility manager and the QR block shown, down from the QR block
                // returns through the down redirector to the last focused button.
                if (isTalkBackEnabled && isQrCodeVisible()) {
                    qrCodeLyt.nextFocusDownId = R.id.banner_detail_down_focus_redirector
                }
            } else {
                // Right column: each visible button's left goes to the out-of-button bridge when
                // redirection is needed and otherwise stays; right always stays.
                val buttons = TvButtonsHelper.buttonEntries.map { entry -> entry.button }
                var prevView: Button? = buttons.firstOrNull()

                buttons.forEachIndexed { index, button ->
                    if (button.visibility == View.VISIBLE) {
                        if (needRedirectionToExtras) {
                            AccessibilityViewHelper.setNextFocusLeft(
                                button,
                                R.id.banner_accessibility_out_of_button
                            )
                        } else {
                            AccessibilityViewHelper.setNextFocusLeft(
                                button,
                                button.id
                            )
                        }
                        AccessibilityViewHelper.setNextFocusRight(button, button.id)
                        // Only the first entry, when visible, points up to a close control,
                        // preferring the close text over the icon.
                        if (index == 0 && isCloseVisible()) {
                            val id = if (btnCloseText.visibility == View.VISIBLE) btnCloseText.id else bannerClose.id
                            button.nextFocusUpId = id
                        }

                        prevView = button
                    }
                }

                // prevView ends as the last visible button, or the first entry when none is
                // visible. Down leads to the QR block when it shows and the accessibility manager
                // is available; otherwise down and forward stop at that button.
                prevView?.let { lastVisible ->
                    if (isQrCodeVisible()) {
                        if (accessibilityHelper!!.getAccessibilityManager(it) != null) {
                            lastVisible.nextFocusDownId = qrCodeLyt.id
                            qrCodeLyt.nextFocusDownId = qrCodeLyt.id
                        } else {
                            lastVisible.nextFocusForwardId = lastVisible.id
                            lastVisible.nextFocusDownId = lastVisible.id
                        }
                    } else {
                        lastVisible.nextFocusForwardId = lastVisible.id
                        lastVisible.nextFocusDownId = lastVisible.id
                    }
                }
            }
        }

        val closeButtonProperty = uiProperties?.closeButton
        // focusRequested is true when any close control is shown or flagged visible, which
        // overwrites the value set in focusInitialButton.
        focusRequested = if (closeButtonProperty?.imageProperty?.visibility == View.VISIBLE
            || closeButtonProperty?.button?.visibility == View.VISIBLE
            || java.lang.Boolean.parseBoolean(closeButtonProperty?.button?.show)
        ) {
            true
        } else {
            false
        }
        // This checks the link text property, unlike the description checks above.
        val linkTextHasHref =
            uiProperties?.linkTextProperty?.text?.contains("href") ?: false
        val isTalkBackEnabled = (hostActivity != null &&
                accessibilityHelper?.getAccessibilityManager(hostActivity!!) != null)
        // With no close control, text that fits the pane and no href in the link text, the scroll
        // view is made unfocusable so D-pad focus stays on the buttons. If focusRequested is true
        // but the pane neither scrolls nor has a link and the accessibility manager is absent,
        // neither branch runs and focusability is left as it was.
        if (!focusRequested && !contentScrollable && !linkTextHasHref) {
            OTLogger.info(
                "OTTVBanner",
                "Banner content is not scrollable, setting focus to button layout $focusRequested"
            )
            nestedScrollView.isFocusable = false
            nestedScrollView.isFocusableInTouchMode = false
        } else if (contentScrollable || linkTextHasHref || isTalkBackEnabled) {
            nestedScrollView.isFocusable = true
            nestedScrollView.isFocusableInTouchMode = true
            setupFocusableViews(
                focusableViews
            )
        }
    }

    companion object {
        /**
         * Handler for the down redirector: any focus it gains goes back to the last focused
         * button, or through focusInitialButton when none has been focused.
         */
        private fun forwardFocusFromDetail(
            fragment: OTBannerTVFragment,
            v: View?,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                OTLogger.log(
                    "OTBannerTVFragment",
                    Log.DEBUG,
                    "Forwarding focus from Banner detail page."
                )
                fragment.focusButtonByIndex(fragment.lastFocusedButton)
            }
        }

        /**
         * Handler for the right bridge. In the bottom layout it prefers the QR block when the
         * accessibility manager is available, then the close text, then the close icon; in the
         * right-column layout, or with no close control, it returns focus to the last focused
         * button.
         */
        private fun forwardFocusToRight(
            fragment: OTBannerTVFragment,
            v: View?,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                OTLogger.log(
                    "OTBannerTVFragment",
                    Log.DEBUG,
                    "Forwarding focus to right side of banner view."
                )
                if (fragment.isBottomLayout) {
                    val accessibilityManager =
                        if (fragment.hostActivity != null && fragment.accessibilityHelper != null) fragment.accessibilityHelper?.getAccessibilityManager(
                            fragment.hostActivity!!
                        ) else null
                    if (accessibilityManager != null &&
                        fragment.isQrCodeVisible()
                    ) {
                        fragment.qrCodeLyt.requestFocus()
                        return
                    }
                }
                if (fragment.isBottomLayout && fragment.isCloseVisible()) {
                    if (fragment.btnCloseText.visibility == View.VISIBLE) {
                        fragment.btnCloseText.requestFocus()
                    } else if (fragment.bannerClose.visibility == View.VISIBLE) {
                        fragment.bannerClose.requestFocus()
                    }
                } else {
                    fragment.focusButtonByIndex(fragment.lastFocusedButton)
                }
            }
        }

        /**
         * Focuses the remembered detail item and sends TYPE_VIEW_FOCUSED so an accessibility
         * service reads it.
         */
        private fun focusFirstDetailItem(fragment: OTBannerTVFragment) {
            fragment.firstFocusedDetailViewItem.requestFocus()
            fragment.firstFocusedDetailViewItem
                .sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }

        /**
         * Handler for the out-of-button bridge: the bottom layout defers to focusContentOrClose,
         * while the right column consumes a pending redirect by focusing the scroll view, or
         * otherwise focuses the remembered detail item after a post.
         */
        private fun moveFocusFromOutside(
            fragment: OTBannerTVFragment,
            v: View?,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                OTLogger.log(
                    "OTBannerTVFragment",
                    Log.DEBUG,
                    "Moving focus from outside the button view"
                )
                if (fragment.isBottomLayout) {
                    fragment.focusContentOrClose()
                } else if (fragment.pendingFocusRedirect) {
                    fragment.pendingFocusRedirect = false
                    fragment.nestedScrollView.requestFocus()
                } else {
                    fragment.firstFocusedDetailViewItem.let {
                        fragment.nestedScrollView.post {
                            focusFirstDetailItem(fragment)
                        }
                    }
                }
            }
        }

        /**
         * Installed by setupFocusableViews; only a focus gain updates the remembered item, so
         * losing focus keeps it.
         */
        private fun trackDetailFocus(fragment: OTBannerTVFragment, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                fragment.firstFocusedDetailViewItem = v
            }
        }

        /**
         * Same steps as focusFirstDetailItem; focusContentOrClose uses this one.
         */
        private fun focusFirstDetailItemAndAnnounce(fragment: OTBannerTVFragment) {
            fragment.firstFocusedDetailViewItem.requestFocus()
            fragment.firstFocusedDetailViewItem
                .sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }
}
