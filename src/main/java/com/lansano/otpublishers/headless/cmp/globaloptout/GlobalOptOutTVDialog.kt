/*
 * Shows the e-mail opt-out dialog on television devices. It reuses the phone dialog's layout and
 * GlobalOptOutConfig, but works through D-pad focus. setupViews applies texts and colours, stores
 * the three buttons with their resting backgrounds and colours in fields, wires the click and key
 * handlers, and chooses a focus order. setupFocusListeners then swaps each button's background on
 * gaining focus and restores the stored one on losing it, so it must run after setupViews.
 * Validation and error display follow the phone dialog. resizeDialog fits the window to 70% of the
 * screen width and at most 53% of its height.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.util.StateSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.ui.ColorParser

/**
 * Holds state between setupViews and the focus handlers in mutable fields, so everything below
 * assumes setupViews has already run for the current view.
 */
@Suppress("TooManyFunctions")
internal class GlobalOptOutTVDialog : DialogFragment() {

    /**
     * Set by DialogLauncher before show. Read in setupViews, in the focus handlers and on every
     * click.
     */
    internal var uiConfig: GlobalOptOutDialog.GlobalOptOutConfig = GlobalOptOutDialog.GlobalOptOutConfig()

    /**
     * Same rule as the phone dialog: non-blank text clears the error and triggers resizeDialog.
     */
    class EmailTextWatcher(
        private val emailInput: EditText,
        private val errorMessageView: TextView,
        private val dialog: GlobalOptOutTVDialog
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (!s.isNullOrBlank()) {
                dialog.resetEmailInput(emailInput, errorMessageView)
            }
        }
    }

    class SubmitCallbackWrapper(private val onSubmit: () -> Unit) : () -> Unit {
        override fun invoke() = onSubmit.invoke()
    }

    class CancelCallbackWrapper(private val onCancel: () -> Unit) : () -> Unit {
        override fun invoke() = onCancel.invoke()
    }

    class DismissCallbackWrapper(private val onDismiss: () -> Unit) : () -> Unit {
        override fun invoke() = onDismiss.invoke()
    }

    // Validates the trimmed email; on success closes the dialog and notifies the callbacks
    class SubmitClickAction(
        private val emailInput: EditText,
        private val errorMessageView: TextView,
        private val dialog: GlobalOptOutTVDialog
    ) : () -> Unit {
        /**
         * Dismisses before calling onSubmit with the trimmed address and then onDismiss. Invalid
         * text leaves the dialog open and shows the error.
         */
        override fun invoke() {
            val email = emailInput.text?.toString()?.trim() ?: ""
            if (dialog.isValidEmail(email)) {
                dialog.resetEmailInput(emailInput, errorMessageView)
                dialog.dismissAllowingStateLoss()
                dialog.uiConfig.onSubmit?.invoke(email)
                dialog.uiConfig.onDismiss?.invoke()
            } else {
                dialog.showInvalidEmailError(emailInput, errorMessageView)
            }
        }
    }

    /**
     * Stored by setupViews for the focus listeners and setupFocusOrder. They stay null until the
     * view is created.
     */
    private var cancelButton: Button? = null
    private var submitButton: Button? = null
    private var closeButton: ImageButton? = null

    /**
     * Resting colours and backgrounds captured in setupViews, so that losing focus can restore
     * them. These initial values apply only before setupViews runs.
     */
    private var defaultTextColor = Color.BLACK
    private var submitTextColor = Color.WHITE
    private var iconColor = Color.BLACK
    private var cancelBackground: Drawable? = null
    private var submitBackground: Drawable? = null
    private var closeBackground: Drawable? = null
    /**
     * Fill and text colour of a focused control, derived in setupViews from focusBgColor and
     * focusTextColor.
     */
    private var focusFillColor = Color.BLACK
    private var focusedColor = Color.WHITE

    /**
     * Does nothing unless all three buttons were stored, which happens in setupViews.
     */
    fun setupFocusListeners() {
        val cancel = cancelButton ?: return
        val submit = submitButton ?: return
        val close = closeButton ?: return

        cancel.setOnFocusChangeListener { _, hasFocus -> onCancelFocusChange(cancel, hasFocus) }

        submit.setOnFocusChangeListener { _, hasFocus -> onSubmitFocusChange(submit, hasFocus) }

        close.setOnFocusChangeListener { _, hasFocus -> onCloseFocusChange(close, hasFocus) }
    }

    /**
     * On focus, the border and text switch to focusedColor over the focus fill. On losing focus,
     * the text returns to the accent colour and the background to the one saved in setupViews.
     */
    private fun onCancelFocusChange(cancel: Button, hasFocus: Boolean) {
        if (hasFocus) {
            cancel.background = createButtonBackground(focusedColor)
            cancel.setTextColor(focusedColor)
        } else {
            cancel.setTextColor(defaultTextColor)
            cancelBackground?.let { cancel.background = it }
        }
    }

    /**
     * Builds a new drawable on each focus gain, reading the submit colour from uiConfig again.
     * Losing focus restores the text colour and the background saved in setupViews.
     */
    private fun onSubmitFocusChange(submit: Button, hasFocus: Boolean) {
        if (hasFocus) {
            submit.setTextColor(focusedColor)
            // Same fallback as setupViews: the dark default colour when the config has none, and
            // black if it fails to parse.
            val btnBg = ColorParser.parseColorOrDefault(Color.BLACK, uiConfig.submitButtonBgColor ?: "#1A1A1A")
            val darkerColor = ColorUtils.blendARGB(btnBg, Color.BLACK, 0.2f)
            val cornerRadiusPx = 4f * resources.displayMetrics.density
            submit.background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = cornerRadiusPx
                        setColor(darkerColor)
                    },
                )
                val focusFill = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = cornerRadiusPx
                    setColor(focusFillColor)
                }
                // Without a focus colour in the data the focus fill is as dark as the plain button: a ring in
                // the focus text colour, inset from the edge, shows the focus
                val ringPx = (3 * resources.displayMetrics.density).toInt()
                // Example at density 2: ringPx is 6, so a 6px stroke is drawn on a layer inset 6px
                // from every edge of the fill. A non-empty focusBgColor uses the plain fill with
                // no ring.
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    if (!uiConfig.focusBgColor.isNullOrEmpty()) focusFill else LayerDrawable(arrayOf(focusFill, GradientDrawable().apply {
                        cornerRadius = cornerRadiusPx
                        setStroke(ringPx, focusedColor)
                    })).apply { setLayerInset(1, ringPx, ringPx, ringPx, ringPx) },
                )
                // WILD_CARD matches every state, so it comes last, after the pressed and focused
                // entries.
                addState(
                    StateSet.WILD_CARD,
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = cornerRadiusPx
                        setColor(btnBg)
                    },
                )
            }
        } else {
            submit.setTextColor(submitTextColor)
            submitBackground?.let { submit.background = it }
        }
    }

    /**
     * On focus, the close button gets an oval background: the text colour at alpha 30 when
     * pressed, the focus fill when focused, transparent otherwise, with the icon tinted
     * focusedColor. On losing focus, the layout's own background and the accent tint return.
     */
    private fun onCloseFocusChange(close: ImageButton, hasFocus: Boolean) {
        if (hasFocus) {
            val cornerRadiusPx = 4f * resources.displayMetrics.density
            val pressedColor = ColorUtils.setAlphaComponent(
                ColorParser.parseColorOrDefault(Color.BLACK, uiConfig.textColor),
                30,
            )
            close.background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        cornerRadius = cornerRadiusPx
                        setColor(pressedColor)
                    },
                )
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        cornerRadius = cornerRadiusPx
                        setColor(focusFillColor)
                    },
                )
                addState(
                    StateSet.WILD_CARD,
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        cornerRadius = cornerRadiusPx
                        setColor(Color.TRANSPARENT)
                    },
                )
            }
            close.drawable?.setTint(focusedColor)
        } else {
            closeBackground?.let { close.background = it }
            close.drawable?.setTint(iconColor)
        }
    }

    // Outlined button background: translucent fill when pressed, focus fill when focused, transparent otherwise
    private fun createButtonBackground(color: Int): StateListDrawable {
        // Every state keeps the same border and corners. Example at density 2.75: the radius is
        // 11px, and the border is 2px because the width is truncated to an integer. The pressed
        // fill is the given colour at alpha 30 of 255.
        val cornerRadiusPx = 4f * resources.displayMetrics.density
        val borderWidthPx = (1f * resources.displayMetrics.density).toInt()
        val pressedColor = ColorUtils.setAlphaComponent(color, 30)
        return StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = cornerRadiusPx
                    setColor(pressedColor)
                    setStroke(borderWidthPx, color)
                },
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = cornerRadiusPx
                    setColor(focusFillColor)
                    setStroke(borderWidthPx, color)
                },
            )
            addState(
                StateSet.WILD_CARD,
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = cornerRadiusPx
                    setColor(Color.TRANSPARENT)
                    setStroke(borderWidthPx, color)
                },
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment, with uiConfig and its callbacks, across activity re-creation.
        retainInstance = true
        setStyle(
            STYLE_NO_TITLE,
            R.style.OTGlobalOptOutTVDialogStyle,
        )
    }

    /**
     * Outside touches and cancel do not close the dialog. Back closes it through the key listener
     * or the back dispatcher, and each path calls onClose after dismissing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        dialog.run {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(false)
            setCanceledOnTouchOutside(false)

            // Handle physical back key
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    dismissAllowingStateLoss()
                    uiConfig.onClose?.invoke()
                    true
                } else {
                    false
                }
            }

            // Handle OnBackPressedDispatcher for non-key back actions
            (this as? androidx.activity.ComponentDialog)?.onBackPressedDispatcher?.addCallback(
                this@GlobalOptOutTVDialog,
                object : androidx.activity.OnBackPressedCallback(true) {
                    // Registered only when the dialog is a ComponentDialog, and tied to this
                    // fragment's lifecycle. It handles back requests that do not come through the
                    // key listener.
                    override fun handleOnBackPressed() {
                        dismissAllowingStateLoss()
                        uiConfig.onClose?.invoke()
                    }
                },
            )

            // ADJUST_PAN pans for the keyboard, and disabled decor fitting passes the insets to
            // the root listener set in setupViews.
            window?.run {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                // Let the content handle window insets itself
                androidx.core.view.WindowCompat.setDecorFitsSystemWindows(this, false)
            }
        }

        return dialog
    }

    override fun onDestroyView() {
        // Clear the dismiss message of the retained instance's dialog before the view goes away
        if (retainInstance) dialog?.setDismissMessage(null)

        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(
            R.layout.ot_global_optout_dialog,
            container,
            false,
        )

    /**
     * setupViews must come first, because setupFocusListeners needs the button fields it fills.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
        setupFocusListeners()
    }

    /**
     * The width is 70% of the screen in any orientation, which is the width resizeDialog measures
     * with.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.let { w ->
            w.attributes = w.attributes.apply {
                width = (resources.displayMetrics.widthPixels * 0.7).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            resizeDialog()
        }
    }

    /**
     * A configuration change alters the screen size, so the width and height are computed again.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        dialog?.window?.let { w ->
            w.attributes = w.attributes.apply {
                width = (resources.displayMetrics.widthPixels * 0.7).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            resizeDialog()
        }
    }

    /**
     * Applies uiConfig to the shared layout, stores the resting colours and backgrounds that the
     * focus handlers restore, and wires input, clicks, keys, focus order, announcements and
     * insets.
     */
    private fun setupViews(view: View) {
        val root = view.findViewById<LinearLayout>(R.id.ot_optout_root)
        val title = view.findViewById<TextView>(R.id.ot_optout_title)
        val description = view.findViewById<TextView>(R.id.ot_optout_description)
        val emailInput = view.findViewById<EditText>(R.id.ot_optout_email_input)
        val errorMessage = view.findViewById<TextView>(R.id.ot_optout_error_message)
        val cancelBtn = view.findViewById<Button>(R.id.ot_optout_cancel_btn)
        val submitBtn = view.findViewById<Button>(R.id.ot_optout_submit_btn)
        val closeBtn = view.findViewById<ImageButton>(R.id.ot_optout_close_btn)
        val closeLabel = view.findViewById<TextView>(R.id.ot_optout_close_label)
        val scrollContainer = view.findViewById<ScrollView>(R.id.ot_optout_title_desc_scroll)

        this.cancelButton = cancelBtn
        this.submitButton = submitBtn
        this.closeButton = closeBtn

        title.text = uiConfig.titleText
        ViewCompat.setAccessibilityHeading(title, true)

        description.text = uiConfig.descriptionText
        cancelBtn.text = uiConfig.cancelButtonText
        submitBtn.text = uiConfig.submitButtonText
        emailInput.hint = uiConfig.emailHint
        closeLabel.text = uiConfig.closeLabelText

        // Unlike the phone dialog, the close label is shown, and its text also serves as the close
        // button's content description.
        closeLabel.visibility = View.VISIBLE
        closeBtn.contentDescription = uiConfig.closeLabelText

        val dialogBg = ColorParser.parseColorOrDefault(Color.WHITE, uiConfig.dialogBgColor)
        root.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(dialogBg)
        }

        // The accent colour is used for the close label, the icon, the e-mail hint and text, and
        // the cancel button. Title and description prefer their own text-property colours.
        val textAccent = ColorParser.parseColorOrDefault(Color.BLACK, uiConfig.textColor)
        val titleColor = ColorParser.parseColorOrDefault(
            Color.BLACK,
            uiConfig.titleTextProperty?.textColor ?: uiConfig.textColor,
        )
        val descColor = ColorParser.parseColorOrDefault(
            Color.BLACK,
            uiConfig.descriptionTextProperty?.textColor ?: uiConfig.textColor,
        )
        title.setTextColor(titleColor)
        description.setTextColor(descColor)
        closeLabel.setTextColor(textAccent)
        closeBtn.drawable?.setTint(textAccent)
        // Saves the layout's own close background before any focus change replaces it.
        closeBackground = closeBtn.background
        emailInput.setHintTextColor(textAccent)
        emailInput.setTextColor(textAccent)

        // Call-to-action
        val btnBgHex = uiConfig.submitButtonBgColor ?: "#1A1A1A"
        val btnTextHex = uiConfig.submitButtonTextColor
        val btnText = ColorParser.parseColorOrDefault(Color.WHITE, btnTextHex)

        defaultTextColor = textAccent
        submitTextColor = btnText
        iconColor = textAccent
        // An absent focusBgColor gives a black fill. The fallback text colour is chosen by
        // luminance: a white fill, luminance 1.0, gives black text, and the default black fill,
        // luminance 0, gives white text.
        focusFillColor = ColorParser.parseColorOrDefault(Color.BLACK, uiConfig.focusBgColor)
        // Without a focus text colour, the focused text is black or white, whichever reads on the focus fill
        focusedColor = ColorParser.parseColorOrDefault(if (ColorUtils.calculateLuminance(focusFillColor) > 0.5) Color.BLACK else Color.WHITE, uiConfig.focusTextColor)

        cancelBtn.setTextColor(textAccent)
        // Set initial border background
        cancelBtn.background = createButtonBackground(textAccent)
        // Remove app theme's backgroundTint so it doesn't override the custom background
        cancelBtn.backgroundTintList = null
        // Saved after the tint is cleared, so a focus loss restores exactly this outline drawable.
        cancelBackground = cancelBtn.background

        submitBtn.setTextColor(btnText)
        // Create a custom StateListDrawable for the submit button
        // that includes the enabled/disabled states we need
        val btnBg = ColorParser.parseColorOrDefault(Color.BLACK, btnBgHex)
        // Alpha 200 of 255 dims the disabled fill. The pressed fill blends 20% toward black,
        // leaving each channel at about 80%.
        val dimmedColor = ColorUtils.setAlphaComponent(btnBg, 200)
        val darkerColor = ColorUtils.blendARGB(btnBg, Color.BLACK, 0.2f) // 20% darker for pressed
        val cornerRadiusPx = 4f * resources.displayMetrics.density
        // Kept as submitBackground, which is restored when the button loses focus; gaining focus
        // swaps in the drawable built by onSubmitFocusChange.
        val stateList = android.graphics.drawable.StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = cornerRadiusPx
                    setColor(dimmedColor)
                },
            )
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = cornerRadiusPx
                    setColor(darkerColor)
                },
            )
            addState(
                StateSet.WILD_CARD,
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = cornerRadiusPx
                    setColor(btnBg)
                },
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = cornerRadiusPx
                    setColor(focusFillColor)
                },
            )
        }
        submitBtn.background = stateList
        submitBtn.backgroundTintList = null
        submitBackground = submitBtn.background

        // Get the accessibility manager using the view's context
        val context = view.context
        // isEnabled counts any running accessibility service; a missing manager counts as
        // disabled.
        val a11yManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val isAccessibilityEnabled = a11yManager?.isEnabled ?: false
        // With a service on, a fixed focus chain is used, and the title and description are made
        // focusable only while visible. Otherwise setupFocusOrder picks a chain after layout.
        if (isAccessibilityEnabled) {
            // For accessibility: Close -> Title -> Description -> Email -> Cancel
            // Set focusability
            title.isFocusable = title.visibility == View.VISIBLE
            title.isFocusableInTouchMode = title.visibility == View.VISIBLE
            description.isFocusable = description.visibility == View.VISIBLE
            description.isFocusableInTouchMode = description.visibility == View.VISIBLE

            // Close -> Title -> Description
            closeBtn.nextFocusDownId = R.id.ot_optout_title
            title.nextFocusUpId = R.id.ot_optout_close_btn
            title.nextFocusDownId = R.id.ot_optout_description
            // Description -> Email
            description.nextFocusUpId = R.id.ot_optout_title
            description.nextFocusDownId = R.id.ot_optout_email_input
            // Set Email's nextFocusUpId to description
            emailInput.nextFocusUpId = R.id.ot_optout_description
            emailInput.nextFocusDownId = R.id.ot_optout_cancel_btn
        } else {
            // Set up focus order for scrolling
            setupFocusOrder(emailInput, closeBtn, scrollContainer)
        }

        if (RtlHelper.isRtlEnabled(view.context)) {
            view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        // Watch changes of the email input
        val emailWatcher = EmailTextWatcher(emailInput, errorMessage, this)
        // Typing clears a shown error.
        emailInput.addTextChangedListener(emailWatcher)

        // Cancel and close both dismiss before calling their own callback; neither calls
        // onDismiss.
        val onCancelClick = {
            dismissAllowingStateLoss()
            uiConfig.onCancel?.invoke()
        }

        val onCloseClick = {
            dismissAllowingStateLoss()
            uiConfig.onClose?.invoke()
        }

        val onSubmitClick = SubmitClickAction(emailInput, errorMessage, this)

        closeBtn.setOnClickListener { onCloseClick() }

        // Enter or D-pad centre act on release and consume it, so the button's own key-up click
        // does not repeat the action.
        closeBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                onCloseClick()
                true
            } else {
                false
            }
        }

        cancelBtn.setOnClickListener { onCancelClick() }

        cancelBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                onCancelClick()
                true
            } else {
                false
            }
        }

        submitBtn.setOnClickListener { onSubmitClick() }
        submitBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                onSubmitClick()
                true
            } else {
                false
            }
        }

        // Reset the email input's error state when it gains focus
        emailInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Clears any error when the field gains focus, also running resizeDialog.
                resetEmailInput(emailInput, errorMessage)
            }
        }

        // Only request focus, do not announce for email input
        emailInput.post {
            // Posted so focus is requested once the view is attached.
            emailInput.requestFocus()
        }
        // Only announce if accessibility is enabled
        val a11yManagerAnnounce = emailInput.context.getSystemService(
            Context.ACCESSIBILITY_SERVICE,
        ) as? AccessibilityManager
        // With a service on, focus is requested again after 200 ms. The close button is then made
        // important for accessibility, accessibility focus is moved to the input, and the title
        // and description are announced as one string.
        if (a11yManagerAnnounce?.isEnabled == true) {
            // Focus the email input and announce the title and description
            emailInput.postDelayed({
                emailInput.requestFocus()

                closeButton?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

                emailInput.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                    null,
                )

                val announceText = uiConfig.titleText + ". " + uiConfig.descriptionText
                AccessibilityUtils.announceTextDelayed(emailInput.context, announceText)
            }, 200)
        }

        // Resize the dialog whenever the window insets change, e.g. when the keyboard opens
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            dialog?.window?.let { w ->
                w.attributes = w.attributes.apply {
                    width = (resources.displayMetrics.widthPixels * 0.7).toInt()
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                }
                resizeDialog()
            }
            // Returned unchanged, so the views below still receive the insets.
            insets
        }
    }

    /**
     * Posted so that measured heights exist. Example: content 300px in a 400px scroll view uses
     * the first branch, where Up from the input goes to close and Down from close goes to the
     * input. Content 600px in the same view uses the second branch, where the scroll view becomes
     * a focus stop between close and the input so the D-pad can scroll it, with its scrollbar
     * always visible.
     */
    private fun setupFocusOrder(emailInput: EditText, closeBtn: ImageButton, scrollContainer: ScrollView) {
        emailInput.post {
            val child = scrollContainer.getChildAt(0)
            val contentMeasured = child?.measuredHeight ?: 0
            val containerMeasured = scrollContainer.measuredHeight

            if (child == null || contentMeasured <= containerMeasured) {
                // Default scroll behavior when inner content fits
                emailInput.nextFocusUpId = R.id.ot_optout_close_btn
                closeBtn.nextFocusDownId = R.id.ot_optout_email_input
                emailInput.nextFocusDownId = R.id.ot_optout_cancel_btn
            } else {
                // Inner scroll mode for overflowing content
                scrollContainer.isFocusable = true
                scrollContainer.isFocusableInTouchMode = false
                // In scroll mode the container stays D-pad focusable but is left out for
                // accessibility services.
                scrollContainer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

                scrollContainer.isScrollbarFadingEnabled = false
                scrollContainer.isVerticalScrollBarEnabled = true

                scrollContainer.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET

                closeBtn.nextFocusDownId = R.id.ot_optout_title_desc_scroll
                scrollContainer.nextFocusDownId = R.id.ot_optout_email_input
                scrollContainer.nextFocusUpId = R.id.ot_optout_close_btn

                emailInput.nextFocusUpId = R.id.ot_optout_title_desc_scroll
                emailInput.nextFocusDownId = R.id.ot_optout_cancel_btn

                submitButton?.nextFocusUpId = R.id.ot_optout_email_input
            }
        }
    }

    /**
     * Restores the normal input look and hides the error, then refits the height because the error
     * line's space is freed.
     */
    internal fun resetEmailInput(emailInput: EditText, errorMessageTv: TextView) {
        emailInput.setBackgroundResource(R.drawable.ot_optout_email_input_bg)
        emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        errorMessageTv.visibility = View.GONE
        emailInput.contentDescription = null
        resizeDialog()
    }

    /**
     * The pattern must match the whole string, so callers pass trimmed text; blank text fails
     * before matching.
     */
    internal fun isValidEmail(email: String): Boolean {
        // Return false for blank emails
        if (email.isBlank()) return false
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Shows the error background, an end-side icon and the error text. The text is also set as the
     * input's description and announced, with the built-in English message when inputError is
     * null. The height is refitted afterwards because the error line takes space.
     */
    internal fun showInvalidEmailError(emailInput: EditText, errorMessageTv: TextView) {
        emailInput.setBackgroundResource(R.drawable.ot_optout_email_input_error_bg)
        emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            ContextCompat.getDrawable(emailInput.context, R.drawable.ot_optout_error_icon),
            null,
        )
        val errorMsg = uiConfig.inputError ?: "Please enter a valid email address."
        errorMessageTv.text = errorMsg
        errorMessageTv.visibility = View.VISIBLE
        emailInput.contentDescription = errorMsg
        AccessibilityUtils.announceTextDelayed(emailInput.context, errorMsg)
        resizeDialog()
    }

    /**
     * Fits the height the same way as the phone dialog, but with a 70% width and a cap of 53% of
     * the full screen height. It returns early without a window, the views or a positive inner
     * width.
     */
    private fun resizeDialog() {
        val window = dialog?.window ?: return
        val root = view?.findViewById<LinearLayout>(R.id.ot_optout_root) ?: return
        val scrollContainer = view?.findViewById<ScrollView>(R.id.ot_optout_title_desc_scroll)
            ?: return
        val scrollContent = scrollContainer.getChildAt(0) as? ViewGroup ?: return

        val displayMetrics = resources.displayMetrics
        val screenHeight = displayMetrics.heightPixels
        val dialogWidth = (displayMetrics.widthPixels * 0.7).toInt()
        val innerWidth = dialogWidth - root.paddingLeft - root.paddingRight
        if (innerWidth <= 0) return

        val fixedWidthSpec = View.MeasureSpec.makeMeasureSpec(innerWidth, View.MeasureSpec.EXACTLY)
        val unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        var fixedChildrenHeight = root.paddingTop + root.paddingBottom
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child === scrollContainer || child.visibility == View.GONE) continue
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            child.measure(fixedWidthSpec, unspecifiedSpec)
            fixedChildrenHeight += child.measuredHeight + lp.topMargin + lp.bottomMargin
        }

        scrollContent.measure(fixedWidthSpec, unspecifiedSpec)
        val contentHeight = scrollContent.measuredHeight

        // 53% of the raw screen height, before bars or keyboard are subtracted.
        val maxHeight = (screenHeight * 0.53).toInt()

        val rootInsets = androidx.core.view.ViewCompat.getRootWindowInsets(root)
        val keyboardHeight = if (rootInsets != null) {
            rootInsets
                .getInsets(androidx.core.view.WindowInsetsCompat.Type.ime()).bottom
        } else {
            0
        }

        val effectiveScreenHeight = if (rootInsets != null) {
            val systemBars = rootInsets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars(),
            )
            (screenHeight - systemBars.top - systemBars.bottom - keyboardHeight).coerceAtLeast(0)
        } else {
            screenHeight
        }

        // The visible height replaces the cap only while a keyboard is shown and is smaller.
        // Example with a 1080px screen: the cap is 572. With a 600px keyboard and no bars the
        // visible height is 480, so 480 is used, and fixed parts of 300 leave 180px for scrolling.
        // Without the keyboard they leave 272.
        val effectiveMax = if (keyboardHeight > 0 && maxHeight > effectiveScreenHeight) {
            effectiveScreenHeight
        } else {
            maxHeight
        }

        val availableForScroll = (effectiveMax - fixedChildrenHeight).coerceAtLeast(0)

        window.attributes = window.attributes.apply {
            // Content of 250px with 272 available keeps WRAP_CONTENT, while 400px is fixed at 272
            // and scrolls. The window stays WRAP_CONTENT, and requestLayout applies the new scroll
            // height.
            scrollContainer.layoutParams.height = if (contentHeight <= availableForScroll) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                availableForScroll
            }
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        root.requestLayout()
    }
}
