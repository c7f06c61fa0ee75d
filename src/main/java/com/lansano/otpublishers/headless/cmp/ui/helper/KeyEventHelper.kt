package com.lansano.otpublishers.headless.cmp.ui.helper

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.tv.datautils.DataUtils
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ButtonProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ListItemProperty
import java.util.Locale

/** Key and focus handling of the consent screens' views. */
object KeyEventHelper {

    /** Runs [onBack] when Back is released on [dialog], and consumes that key. */
    @JvmStatic
    fun onBackReleased(dialog: Dialog, onBack: () -> Unit) {
        // Replaces any key listener already set on the dialog.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Only the release runs onBack, so one press calls it once. The down event returns
                // false and goes on to the dialog.
                onBack()
                return@setOnKeyListener true
            }
            false
        }
    }

    /** Shows [textView] in [color] while it is focused or pressed, in its current colour otherwise. */
    @JvmStatic
    fun applyFocusColor(textView: TextView, color: String) {
        // An unparsable colour falls back to the current one, so focus then changes nothing.
        val focusColor = ColorParser.parseColorOrDefault(textView.currentTextColor, color)
        // A state list uses the first entry that matches: focused, then pressed, then the empty
        // set as the default. The empty set must stay last.
        textView.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                intArrayOf(focusColor, focusColor, textView.currentTextColor),
            ),
        )
    }

    /**
     * How the TV screens read a remote key: releasing the select key (D-pad centre, Enter) gives
     * [KeyEvent.KEYCODE_DPAD_CENTER]; pressing right gives 22 ([KeyEvent.KEYCODE_DPAD_RIGHT]), left 24, up 25,
     * down 26; anything else gives -1.
     */
    @JvmStatic
    fun resolveKeyCode(keyCode: Int, event: KeyEvent): Int = when {
        // Select acts on release while arrows act on press, so a held arrow repeats but select
        // fires once.
        event.action == KeyEvent.ACTION_UP &&
            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) ->
            KeyEvent.KEYCODE_DPAD_CENTER
        // Any other release, arrow releases included, gives -1.
        event.action != KeyEvent.ACTION_DOWN -> -1
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> 24
        keyCode == KeyEvent.KEYCODE_DPAD_UP -> 25
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> 26
        else -> -1
    }

    /** Lays a TV screen's [view] out right to left when the data asks for RTL, so left and right keys follow it. */
    @JvmStatic
    fun setupKeyNavigation(view: View, context: Context?) {
        // A null context leaves the direction unchanged. LTR is never set here, so a view that is
        // already RTL stays RTL.
        if (context != null && RtlHelper.isRtlEnabled(context)) {
            view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
    }

    /** Whether the device's language is written right to left. */
    @JvmStatic
    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /** Shows [button] with [property]'s label and colours; a button without a label is hidden. */
    @JvmStatic
    fun applyButtonStyle(property: ButtonProperty?, button: Button) {
        // A missing property or empty label hides the button before any styling.
        if (property == null || property.text.isNullOrEmpty()) {
            button.visibility = View.GONE
            return
        }
        button.text = property.text
        // The property's visibility can still hide a labelled button.
        button.visibility = property.visibility
        // Colours follow the button's current focus, so restyling a focused button keeps its focus
        // colours.
        applyButtonFocusStyle(button.hasFocus(), button, property)
    }

    /** Colours [button] with [property]'s focus colours while focused, with its own colours otherwise. */
    @JvmStatic
    fun applyButtonFocusStyle(hasFocus: Boolean, button: Button?, property: ButtonProperty?) {
        if (button == null || property == null) return
        // Missing focus colours fall back to the normal ones. An unparsable result becomes a light
        // grey background or black text.
        val background = if (hasFocus) property.focusColor ?: property.backgroundColor else property.backgroundColor
        val text = if (hasFocus) property.focusTextColor ?: property.textColor else property.textColor
        // A new drawable on each call, so buttons never share background state.
        button.background = roundedBackground(ColorParser.parseColorOrDefault(Color.LTGRAY, background))
        button.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, text))
    }

    /** Colours a link-like [button] with [focusStyle]'s focus colours while focused, plain (transparent) otherwise. */
    @JvmStatic
    fun applyButtonFocusStyle(hasFocus: Boolean, button: Button?, focusStyle: ListItemProperty?) {
        if (button == null) return
        if (hasFocus) {
            // Without a focus style, focus shows white text on dark grey.
            button.background = roundedBackground(ColorParser.parseColorOrDefault(Color.DKGRAY, focusStyle?.focusedBackgroundColor))
            button.setTextColor(ColorParser.parseColorOrDefault(Color.WHITE, focusStyle?.focusedTextColor))
        } else {
            button.background = roundedBackground(Color.TRANSPARENT)
            // Without a focus style, unfocused text is dark grey.
            button.setTextColor(ColorParser.parseColorOrDefault(Color.DKGRAY, focusStyle?.textColor))
        }
    }

    /** Shows [button] as a link: its text in [textColor] over [backgroundColor]. */
    @JvmStatic
    fun applyTextButtonColors(button: Button, textColor: String?, backgroundColor: String?) {
        button.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, textColor))
        button.background = roundedBackground(ColorParser.parseColorOrDefault(Color.TRANSPARENT, backgroundColor))
        // Clears only the underline bit and keeps the other paint flags.
        button.paintFlags = button.paintFlags and android.graphics.Paint.UNDERLINE_TEXT_FLAG.inv()
    }

    /** The close icon: in [property]'s focus colours while focused, an [iconColor] icon on no background otherwise. */
    @JvmStatic
    fun applyCloseIconStyle(hasFocus: Boolean, property: ButtonProperty, closeIcon: ImageButton, iconColor: String?) {
        if (hasFocus) {
            closeIcon.background = roundedBackground(ColorParser.parseColorOrDefault(Color.DKGRAY, property.focusColor))
            // mutate() so that tinting this icon does not tint other users of the same drawable.
            closeIcon.drawable?.mutate()?.setTint(ColorParser.parseColorOrDefault(Color.WHITE, property.focusTextColor))
        } else {
            closeIcon.background = roundedBackground(Color.TRANSPARENT)
            // Without a usable iconColor, the icon is grey.
            closeIcon.drawable?.mutate()?.setTint(ColorParser.parseColorOrDefault(Color.GRAY, iconColor))
        }
    }

    /** The back arrow: in [focusStyle]'s focus colours while focused, a [color] arrow on no background otherwise. */
    @JvmStatic
    fun applyBackButtonFocusStyle(hasFocus: Boolean, focusStyle: ListItemProperty?, backButton: ImageButton, color: String) {
        if (hasFocus) {
            backButton.background = roundedBackground(ColorParser.parseColorOrDefault(Color.DKGRAY, focusStyle?.focusedBackgroundColor))
            // mutate() keeps the tint on this arrow only.
            backButton.drawable?.mutate()?.setTint(ColorParser.parseColorOrDefault(Color.WHITE, focusStyle?.focusedTextColor))
        } else {
            backButton.background = roundedBackground(Color.TRANSPARENT)
            // Without a usable colour, the arrow is grey.
            backButton.drawable?.mutate()?.setTint(ColorParser.parseColorOrDefault(Color.GRAY, color))
        }
    }

    /** Shows a consent status text in [color]. */
    @JvmStatic
    fun applyStatusTextStyle(textView: TextView, color: String) {
        textView.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, color))
    }

    /** [color] when it is a colour, white otherwise. */
    @JvmStatic
    fun resolveColor(color: String): String = if (isColor(color)) color else "#FFFFFF"

    /** [color] when it is a colour, null otherwise (the view keeps its own background). */
    @JvmStatic
    fun resolveBackgroundColor(color: String?): String? = color?.takeIf { isColor(it) }

    /** Keeps the screen behind a TV side panel undimmed. */
    @JvmStatic
    fun disableDialogWindowFocusDim(window: Window) {
        // Without this, the side panel's window dims the screen behind it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    /**
     * Records a TV screen interaction reported by an accessibility action ([event], e.g. "SDK_LIST_CLOSE"), with
     * the screen the consent UI opened on ([DataUtils.tvScreenOnStart]: 0 banner, else preference center).
     */
    @JvmStatic
    fun trackEvent(activity: FragmentActivity?, sdk: OTPublishersHeadlessSDK?, configuration: OTConfiguration?, event: String, dataUtils: DataUtils) {
        // Only tvScreenOnStart 0 counts as banner; any other value counts as preference center.
        val startScreen = if (dataUtils.tvScreenOnStart == 0) "banner" else "preference center"
        OTLogger.debug("OTTVEvent", "$event (consent UI opened on the $startScreen)")
    }

    /**
     * Uses the same parser as the views, so a colour is exactly what Color.parseColor accepts.
     */
    private fun isColor(color: String): Boolean = try {
        Color.parseColor(color)
        true
    } catch (e: IllegalArgumentException) {
        false
    }

    private fun roundedBackground(color: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // The radius is 8 pixels, since GradientDrawable takes pixels, not dp.
        cornerRadius = 8f
        setColor(color)
    }
}
