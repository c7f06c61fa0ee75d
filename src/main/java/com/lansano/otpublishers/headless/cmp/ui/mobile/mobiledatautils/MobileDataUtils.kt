package com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.ThemeUtils
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ui.ColorParser

/** View and fragment helpers of the phone consent screens (bottom sheets). */
class MobileDataUtils {

    companion object {

        /**
         * Prepares a consent sheet when it is created: a host whose theme is not an AppCompat one cannot
         * inflate the material sheet, so the sheet then gets the material bottom-sheet theme.
         */
        @JvmStatic
        fun setupFragment(fragment: Fragment, activity: FragmentActivity?, tag: String) {
            // This must run before the dialog is created, which is why it is called from onCreate;
            // a style set later does not reach the sheet.
            if (fragment is DialogFragment && activity != null && ThemeUtils.shouldUseAppCompatTheme(activity)) {
                OTLogger.debug("OTMobileDataUtils", "$tag: host theme is not AppCompat, using the bottom sheet theme")
                fragment.setStyle(
                    DialogFragment.STYLE_NORMAL,
                    com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog
                )
            }
        }

        /** Whether the [screen] shows its links as QR codes: on a TV, where a link cannot be opened on the screen. */
        @JvmStatic
        fun shouldShowQrCode(activity: FragmentActivity?, screen: String): Boolean {
            // Without an activity, no QR codes are shown.
            val uiMode = activity?.resources?.configuration?.uiMode ?: return false
            // uiMode also carries the night-mode bits, so only the type bits are compared.
            val isTv = (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
            OTLogger.debug("OTMobileDataUtils", "$screen: QR codes shown = $isTv")
            return isTv
        }

        /** Whether the key event is the release of the back key. */
        @JvmStatic
        fun isBackKeyEvent(keyCode: Int, event: KeyEvent?): Boolean =
            keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP

        /** Lays the screen [view] out right to left when the data asks for RTL. */
        @JvmStatic
        fun initView(screen: String, context: Context?, view: View) {
            // Without a context, the view keeps its layout direction.
            if (context != null && RtlHelper.isRtlEnabled(context)) {
                OTLogger.debug("OTMobileDataUtils", "$screen: right-to-left layout")
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }

        /** Opens the sheet of [dialog] fully expanded, over the whole height. */
        @JvmStatic
        fun setupDialog(context: Context?, dialog: BottomSheetDialog?) {
            if (context == null || dialog == null) return
            // The sheet view exists only once the dialog's content is set, hence the call from the
            // show listener. When the view is missing, the call does nothing.
            val sheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return
            // A full-height sheet plus a peek height of the whole display, expanded, so it never
            // opens half-collapsed.
            sheet.layoutParams = sheet.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            BottomSheetBehavior.from(sheet).apply {
                peekHeight = context.resources.displayMetrics.heightPixels
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        /** Whether the phone consent UI may run [feature] (e.g. "OT_PC"): there is a context and the CMP is enabled. */
        @JvmStatic
        fun isFeatureEnabled(context: Context?, feature: String): Boolean {
            val enabled = context != null && CmpConfig.isCmpEnabled
            OTLogger.debug("OTMobileDataUtils", "$feature enabled = $enabled")
            return enabled
        }

        /** Colours the link [textView] with [color]; null or empty keeps its colour. */
        @JvmStatic
        fun setLinkTextColor(textView: TextView, color: String?) {
            // An unparseable colour keeps the view's current colour.
            if (!color.isNullOrEmpty()) textView.setTextColor(ColorParser.parseColorOrDefault(textView.currentTextColor, color))
        }

        /** Colours the [divider] with [color]; null or empty keeps its colour. */
        @JvmStatic
        fun setDividerColor(divider: View, color: String?) {
            // An unparseable colour falls back to gray.
            if (!color.isNullOrEmpty()) divider.setBackgroundColor(ColorParser.parseColorOrDefault(Color.GRAY, color))
        }

        /** Shows the consent sheet [fragment] over [activity] under [tag]. */
        @JvmStatic
        fun showFragment(activity: FragmentActivity, fragment: DialogFragment, tag: String) {
            fragment.show(activity.supportFragmentManager, tag)
        }
    }
}
