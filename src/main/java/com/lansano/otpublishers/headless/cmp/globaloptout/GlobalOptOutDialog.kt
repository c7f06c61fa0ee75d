/*
 * Shows a phone or tablet dialog that asks for an e-mail address, checks it against the platform
 * e-mail pattern and reports the outcome through the callbacks in GlobalOptOutConfig.
 * DialogLauncher.show picks between this dialog and GlobalOptOutTVDialog from the UI mode and sets
 * config before showing. The fragment lifecycle then inflates the shared layout, and bindViews
 * colours and wires it. onStart, onConfigurationChanged and the root's insets listener set the
 * window width and call updateDialogSize to fit the height. showEmailError and resetEmailInput
 * also refit the height, because they show or hide the error line.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager.DsarHelper
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.extensions.TextViewExtensions
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyFont
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyTextSize
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty
import kotlin.math.max
import kotlin.math.min

/**
 * Global opt-out dialog that collects an e-mail address.
 * On TV devices [GlobalOptOutTVDialog] is shown instead.
 */
internal class GlobalOptOutDialog : DialogFragment() {
    /**
     * Configuration data class passed to [GlobalOptOutDialog].
     */
    data class GlobalOptOutConfig(
        val titleText: String = "",
        val descriptionText: String = "",
        val cancelButtonText: String = "Cancel",
        val submitButtonText: String = "Submit request",
        val emailHint: String = "name@email.com",

        val closeLabelText: String = "Close",

        // Optional color overrides; null falls back to the default colors.
        val dialogBgColor: String? = null,
        val textColor: String? = null,
        val inputError: String? = null,
        val submitButtonBgColor: String? = null,
        val submitButtonTextColor: String? = null,
        val focusBgColor: String? = null,
        val focusTextColor: String? = null,
        val titleTextProperty: TextProperty? = null,
        val descriptionTextProperty: TextProperty? = null,
        val otConfiguration: OTConfiguration? = null,

        val onSubmit: ((email: String) -> Unit)? = null,
        val onCancel: (() -> Unit)? = null,
        val onClose: (() -> Unit)? = null,

        val onDismiss: (() -> Unit)? = null
    )

    /**
     * Set by DialogLauncher before show, then read by bindViews and by every click and key
     * handler. It is a plain property, not stored in fragment arguments, so it outlives activity
     * re-creation only because retainInstance keeps this object.
     */
    var config: GlobalOptOutConfig = GlobalOptOutConfig()

    /**
     * Clears the error styling as soon as the field holds non-blank text. Deleting everything
     * leaves any shown error in place until focus or further typing resets it.
     */
    class EmailTextWatcher(
        private val emailInput: EditText,
        private val errorMessageView: TextView,
        private val dialog: GlobalOptOutDialog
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
        private val dialog: GlobalOptOutDialog
    ) : () -> Unit {
        override fun invoke() {
            val email = emailInput.text?.toString()?.trim() ?: ""
            if (dialog.isValidEmail(email)) {
                dialog.resetEmailInput(emailInput, errorMessageView)
                dialog.dismissAllowingStateLoss()
                dialog.config.onSubmit?.invoke(email)
                dialog.config.onDismiss?.invoke()
            } else {
                dialog.showEmailError(emailInput, errorMessageView)
            }
        }
    }

    /**
     * Fits the window height to the content. It measures each visible non-scroll child of the root
     * at the final inner width, measures the scroll content with no height limit, and gives the
     * scroll area only what remains. It returns early when the window, the views or a positive
     * inner width are not available, for example before the view exists.
     */
    fun updateDialogSize() {
        val window = dialog?.window ?: return
        val root = view?.findViewById<LinearLayout>(R.id.ot_optout_root) ?: return
        val scrollView = view?.findViewById<ScrollView>(R.id.ot_optout_title_desc_scroll) ?: return
        val contentContainer = scrollView.getChildAt(0) as? ViewGroup ?: return

        val metrics = resources.displayMetrics
        // Landscape uses 75% of the screen width and portrait 90%. The same ratio is set on the
        // window in onStart, onConfigurationChanged and the insets listener, so measuring here
        // matches the window's real width.
        val maxWidthRatio = if (metrics.widthPixels > metrics.heightPixels) 0.75 else 0.9
        val maxWidth = (metrics.widthPixels * maxWidthRatio).toInt()
        val availableWidth = maxWidth - root.paddingLeft - root.paddingRight
        if (availableWidth <= 0) {
            return
        }

        val widthSpec = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY)
        val unspecifiedHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        // Height of the parts that never scroll: root padding plus each non-gone child's measured
        // height and vertical margins. Children whose params are not LinearLayout.LayoutParams are
        // skipped and count as zero.
        var fixedHeight = root.paddingTop + root.paddingBottom
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child === scrollView || child.visibility == View.GONE) continue
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            child.measure(widthSpec, unspecifiedHeightSpec)
            fixedHeight += child.measuredHeight + lp.topMargin + lp.bottomMargin
        }

        contentContainer.measure(widthSpec, unspecifiedHeightSpec)
        val contentHeight = contentContainer.measuredHeight

        // Use the display height minus system bars and keyboard as the available area.
        val insets = ViewCompat.getRootWindowInsets(root)
        val visibleScreenHeight = if (insets != null) {
            val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Subtracting the IME height keeps the dialog above an open keyboard. The result is
            // clamped at 0 when bars and keyboard exceed the display height.
            max(metrics.heightPixels - barInsets.top - barInsets.bottom - imeInsets.bottom, 0)
        } else {
            metrics.heightPixels
        }

        // The dialog may take up to 80% of the visible height; the scroll area keeps at least 48dp.
        val minContentHeight = (48 * metrics.density).toInt()
        // At least 48dp is always offered to the scroll area. Example at density 2 with a 2000px
        // visible height and fixedHeight 700: 80% is 1600, leaving 900px for the scroll area,
        // which is never less than 96px. Content of 1200px is capped at 900, and content of 500px
        // keeps WRAP_CONTENT.
        val availableForScroll =
            max(max((visibleScreenHeight * 0.8).toInt() - fixedHeight, 0), minContentHeight)
        val targetScrollHeight = minOf(contentHeight, availableForScroll)
        // The total may never exceed the visible height. When the fixed parts plus the 48dp
        // minimum would overflow, this cap shrinks scrollHeight, down to 0 if fixedHeight alone
        // fills the screen.
        val totalHeight = min(fixedHeight + targetScrollHeight, visibleScreenHeight)
        val currentLayoutParams = window.attributes
        val currentScrollParams = scrollView.layoutParams
        val scrollHeight = max(totalHeight - fixedHeight, 0)

        // WRAP_CONTENT when everything fits lets the scroll view follow later text changes.
        // Otherwise a fixed pixel height makes its content scroll.
        currentScrollParams.height = if (contentHeight <= scrollHeight) {
            LinearLayout.LayoutParams.WRAP_CONTENT
        } else {
            scrollHeight
        }
        // The window stays WRAP_CONTENT, so only the scroll view's height bounds the dialog.
        // requestLayout makes the new scroll height take effect.
        currentLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        window.attributes = currentLayoutParams
        root.requestLayout()
    }

    /**
     * Blank text is rejected before matching. The pattern must match the whole string, so leading
     * or trailing spaces fail, which is why SubmitClickAction trims first.
     */
    fun isValidEmail(email: String): Boolean =
        if (email.isBlank()) false else Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Called once from onViewCreated. Applies the config's texts and colours, builds the button
     * backgrounds, and wires the click, key, focus and insets listeners. Every lookup expects
     * these ids in the inflated layout.
     */
    fun bindViews(view: View) {
        val root = view.findViewById<LinearLayout>(R.id.ot_optout_root)
        val title = view.findViewById<TextView>(R.id.ot_optout_title)
        val description = view.findViewById<TextView>(R.id.ot_optout_description)

        val emailInput = view.findViewById<EditText>(R.id.ot_optout_email_input)

        val errorMessage = view.findViewById<TextView>(R.id.ot_optout_error_message)
        val cancelBtn = view.findViewById<Button>(R.id.ot_optout_cancel_btn)
        val submitBtn = view.findViewById<Button>(R.id.ot_optout_submit_btn)
        val closeBtn = view.findViewById<ImageButton>(R.id.ot_optout_close_btn)
        val closeLabel = view.findViewById<TextView>(R.id.ot_optout_close_label)

        title.text = config.titleText
        ViewCompat.setAccessibilityHeading(title, true)
        description.text = config.descriptionText
        cancelBtn.text = config.cancelButtonText
        submitBtn.text = config.submitButtonText
        emailInput.hint = config.emailHint
        // The text label beside the close button is hidden here; GlobalOptOutTVDialog shows it.
        closeLabel.visibility = View.GONE

        val defaultBgColor = Color.WHITE
        val defaultTextColor = Color.BLACK
        val dialogBgColor = ColorParser.parseColorOrDefault(defaultBgColor, config.dialogBgColor)
        val rootBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(dialogBgColor)
        }
        root.background = rootBg

        val primaryTextColor = ColorParser.parseColorOrDefault(defaultTextColor, config.textColor)
        // A colour in the title or description text property wins over the shared textColor. With
        // neither set, parseColorOrDefault falls back to black.
        val titleColor = config.titleTextProperty?.textColor ?: config.textColor
        val descriptionColor =
            config.descriptionTextProperty?.textColor ?: config.textColor

        title.setTextColor(ColorParser.parseColorOrDefault(defaultTextColor, titleColor))
        description.setTextColor(ColorParser.parseColorOrDefault(defaultTextColor, descriptionColor))
        closeLabel.setTextColor(primaryTextColor)
        closeBtn.drawable?.setTint(primaryTextColor)

        // Both the hint and the typed text use the description colour.
        emailInput.setHintTextColor(ColorParser.parseColorOrDefault(defaultTextColor, descriptionColor))
        emailInput.setTextColor(ColorParser.parseColorOrDefault(defaultTextColor, descriptionColor))

        val defaultDarkButtonColor = "#1A1A1A"
        // Without a submit colour the dark default fill is used. The button text defaults to
        // white, the same default as the dialog background.
        val rawButtonBgColor = config.submitButtonBgColor ?: defaultDarkButtonColor
        val buttonTextColor = ColorParser.parseColorOrDefault(defaultBgColor, config.submitButtonTextColor)

        // === Cancel button — always outline style (transparent fill + border) ===
        cancelBtn.setTextColor(primaryTextColor)
        val density = resources.displayMetrics.density
        val cancelCornerRadius = 4 * density
        val cancelBorderWidth = (1 * density).toInt()

        // Keeps the RGB of the text colour and sets its alpha to 0x1E, 30 of 255, for a faint
        // pressed fill. For example, black 0xFF000000 becomes 0x1E000000.
        val pressedBg = (primaryTextColor and 0x00FFFFFF) or (0x1E shl 24)

        // StateListDrawable uses the first entry whose states match, so the pressed entry must
        // come before the empty catch-all entry.
        val cancelSelector = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = cancelCornerRadius
                setColor(pressedBg)
                setStroke(cancelBorderWidth, primaryTextColor)
            })
            addState(intArrayOf(), GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = cancelCornerRadius
                setColor(Color.TRANSPARENT)
                setStroke(cancelBorderWidth, primaryTextColor)
            })
        }
        cancelBtn.background = cancelSelector
        // Clearing the tint list stops a theme background tint from recolouring the custom
        // drawable.
        cancelBtn.backgroundTintList = null

        // === Submit button — solid fill ===
        submitBtn.setTextColor(buttonTextColor)

        val solidBgColor = ColorParser.parseColorOrDefault(defaultTextColor, rawButtonBgColor)
        // The disabled fill keeps the colour at alpha 200 of 255. The pressed fill blends 20%
        // toward black, so each channel drops to about 80% of its value.
        val disabledBgColor = ColorUtils.setAlphaComponent(solidBgColor, 200)
        val darkenedColor = ColorUtils.blendARGB(solidBgColor, Color.BLACK, 0.2f)

        val submitCornerRadius = 4 * resources.displayMetrics.density
        val submitSelector = StateListDrawable().apply {
            // The disabled entry comes first, so a disabled button shows the dimmed fill even
            // while pressed.
            addState(intArrayOf(-android.R.attr.state_enabled), GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = submitCornerRadius
                setColor(disabledBgColor)
            })
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = submitCornerRadius
                setColor(darkenedColor)
            })
            addState(intArrayOf(), GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = submitCornerRadius
                setColor(solidBgColor)
            })
        }
        submitBtn.background = submitSelector
        submitBtn.backgroundTintList = null

        // RTL support: set layout direction when enabled
        if (RtlHelper.isRtlEnabled(view.context)) {
            view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        // A text property sets size, alignment and font. Without one, the layout's own styling
        // stays.
        config.titleTextProperty?.let { tp ->
            title.applyTextSize(tp.fontProperty.fontSize)
            TextViewExtensions.applyTextAlignment(title, tp.textAlignment)
            title.applyFont(tp.fontProperty, config.otConfiguration)
        }

        config.descriptionTextProperty?.let { dp ->
            description.applyTextSize(dp.fontProperty.fontSize)
            TextViewExtensions.applyTextAlignment(description, dp.textAlignment)
            description.applyFont(dp.fontProperty, config.otConfiguration)
        }

        // The watcher receives this fragment so that clearing the error also refits the height.
        emailInput.addTextChangedListener(
            EmailTextWatcher(emailInput, errorMessage, this)
        )

        // Close and cancel both dismiss first and then call their own callback. Neither calls
        // onDismiss, which only a valid submit calls.
        val doClose = {
            dismissAllowingStateLoss()
            config.onClose?.invoke()
        }
        val doCancel = {
            dismissAllowingStateLoss()
            config.onCancel?.invoke()
        }
        val doSubmit = SubmitClickAction(emailInput, errorMessage, this)

        closeBtn.setOnClickListener { doClose() }
        // Besides clicks, Enter or D-pad centre trigger each button through the key helpers below.
        closeBtn.setOnKeyListener { _, keyCode, event -> onCloseKey(doClose, keyCode, event) }
        cancelBtn.setOnClickListener { doCancel() }
        cancelBtn.setOnKeyListener { _, keyCode, event -> onCancelKey(doCancel, keyCode, event) }
        submitBtn.setOnClickListener { doSubmit() }
        submitBtn.setOnKeyListener { _, keyCode, event ->
            onSubmitKey(
                doSubmit,
                keyCode,
                event
            )
        }
        // Focusing the field clears any error, which also runs updateDialogSize.
        emailInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                resetEmailInput(emailInput, errorMessage)
            }
        }

        // Posted so focus is requested once the view is attached. With touch exploration on, the
        // title and description are announced together as one string.
        emailInput.post {
            emailInput.requestFocus()

            val context = emailInput.context
            val isTouchExplorationEnabled = AccessibilityUtils.isTouchExplorationEnabled(context)
            if (isTouchExplorationEnabled) {
                val announceText =
                    "${config.titleText}. ${config.descriptionText}"
                AccessibilityUtils.announceTextDelayed(
                    context,
                    announceText
                )
            }
        }

        // Runs when system bar or keyboard insets change. It resets the window width and refits
        // the height, then returns the insets unchanged so the views below still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            dialog?.window?.let { window ->
                val metrics = resources.displayMetrics
                val maxWidthRatio = if (metrics.widthPixels > metrics.heightPixels) 0.75 else 0.9
                val maxWidth = (metrics.widthPixels * maxWidthRatio).toInt()
                val layoutParams = window.attributes.apply {
                    width = maxWidth
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                }
                window.attributes = layoutParams
                updateDialogSize()
            }
            insets
        }
    }

    // Runs the action when Enter or D-pad center is released.
    private fun onCloseKey(action: () -> Unit?, keyCode: Int, event: KeyEvent): Boolean =
        if (event.action == KeyEvent.ACTION_UP &&
            (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        ) {
            // Acts only on key release and returns true, so the button's own key-up click does not
            // run the action a second time; key presses return false and go on as normal.
            action()
            true
        } else {
            false
        }

    /**
     * Same release-only rule as onCloseKey, used for the cancel button.
     */
    private fun onCancelKey(action: () -> Unit?, keyCode: Int, event: KeyEvent): Boolean =
        if (event.action == KeyEvent.ACTION_UP &&
            (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        ) {
            action()
            true
        } else {
            false
        }

    /**
     * Same release-only rule as onCloseKey; the action is a SubmitClickAction, so validation still
     * runs.
     */
    private fun onSubmitKey(action: () -> Unit?, keyCode: Int, event: KeyEvent): Boolean =
        if (event.action == KeyEvent.ACTION_UP &&
            (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        ) {
            action()
            true
        } else {
            false
        }

    /**
     * Restores the normal look: default background, no end icon, hidden error text and no content
     * description. Then it refits the height, because the error line's space is freed. Called by
     * the watcher, by the focus listener and on a valid submit.
     */
    fun resetEmailInput(emailInput: EditText, errorMessage: TextView) {
        emailInput.setBackgroundResource(R.drawable.ot_optout_email_input_bg)
        emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        errorMessage.visibility = View.GONE
        emailInput.contentDescription = null
        updateDialogSize()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment object, and with it config and its callbacks, across activity
        // re-creation.
        retainInstance = true
        setStyle(STYLE_NO_TITLE, R.style.OTGlobalOptOutDialogStyle)
    }

    /**
     * Back presses and outside touches do not cancel the dialog. Only the key listener closes it
     * on Back, and it calls onClose.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener { _, keyCode, event ->
            onDialogKey(keyCode, event)
        }
        // ADJUST_PAN moves the window instead of resizing it for the keyboard. Turning off decor
        // fitting hands the insets to the root listener in bindViews.
        dialog.window?.apply {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            // Let the insets listener handle system bar and IME insets.
            WindowCompat.setDecorFitsSystemWindows(this, false)
        }
        return dialog
    }

    /**
     * Only the release of Back closes the dialog, dismissing first and then calling onClose. Other
     * keys return false and reach the focused view.
     */
    private fun onDialogKey(keyCode: Int, event: KeyEvent): Boolean =
        when {
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP -> {
                dismissAllowingStateLoss()
                config.onClose?.invoke()
                true
            }

            else -> false
        }

    override fun onDestroyView() {
        // For a retained instance the dialog's dismiss message is cleared before the view is torn
        // down, so re-creation does not dismiss the kept fragment.
        if (retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ot_global_optout_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
    }

    /**
     * The window width is set first, because updateDialogSize measures against the same width
     * ratio.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val metrics = resources.displayMetrics
            val maxWidthRatio = if (metrics.widthPixels > metrics.heightPixels) 0.75 else 0.9
            val maxWidth = (metrics.widthPixels * maxWidthRatio).toInt()
            val lp = window.attributes
            lp.width = maxWidth
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = lp
            updateDialogSize()
        }
    }

    /**
     * Rotation or a resize changes which ratio applies, so the width and height are computed again
     * here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dialog?.window?.let { window ->
            val metrics = resources.displayMetrics
            val maxWidthRatio = if (metrics.widthPixels > metrics.heightPixels) 0.75 else 0.9
            val maxWidth = (metrics.widthPixels * maxWidthRatio).toInt()
            val lp = window.attributes
            lp.width = maxWidth
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = lp
            updateDialogSize()
        }
    }

    /**
     * Marks the input invalid with the error background and an end-side icon, which follows RTL
     * layouts. The error text is shown, set as the input's content description and announced. When
     * inputError is null, the built-in English message is used.
     */
    fun showEmailError(emailInput: EditText, errorMessage: TextView) {
        emailInput.setBackgroundResource(R.drawable.ot_optout_email_input_error_bg)
        emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            ContextCompat.getDrawable(emailInput.context, R.drawable.ot_optout_error_icon),
            null
        )
        val errorText = config.inputError ?: "Please enter a valid email address."
        errorMessage.text = errorText
        errorMessage.visibility = View.VISIBLE
        emailInput.contentDescription = errorText
        AccessibilityUtils.announceTextDelayed(emailInput.context, errorText)
        updateDialogSize()
    }

    companion object DialogLauncher {
        fun show(
            fragmentManager: FragmentManager,
            config: GlobalOptOutConfig
        ) {
            // The context comes from the primary navigation fragment, or else the first added
            // fragment. With no fragments it is null, uiMode is null, and the phone dialog is
            // shown.
            val context = (
                fragmentManager.primaryNavigationFragment?.context
                    ?: fragmentManager.fragments.firstOrNull()?.context
                )
            val uiMode = context?.resources
                ?.configuration
                ?.uiMode
                ?.and(Configuration.UI_MODE_TYPE_MASK)
            // When a context exists, the shouldShowGlobalOptOutUi flag is set to false through
            // DsarHelper before any dialog is shown.
            context?.let {
                DsarHelper.setShouldShowGlobalOptOutUi(it, false)
            }
            // In television mode the TV dialog receives the same config object as its uiConfig.
            if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
                GlobalOptOutTVDialog().also {
                    it.uiConfig = config
                    it.show(fragmentManager, "OTGlobalOptOutTVDialog")
                }
            }

            // The phone dialog is shown only outside television mode.
            GlobalOptOutDialog().also { dialog ->
                dialog.config = config

                if (uiMode != Configuration.UI_MODE_TYPE_TELEVISION) {
                    dialog.show(fragmentManager, "OTGlobalOptOutDialog")
                }
            }
        }
    }
}
