package com.lansano.otpublishers.headless.accessibility

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

import androidx.fragment.app.FragmentActivity

import com.lansano.otpublishers.headless.Internal.Log.OTLogger

/**
 * Accessibility helper for talkback announcements and focus management.
 */
object AccessibilityUtils {

    // Builds the announcement event with obtain() and an explicit event type
    private fun postAnnouncement(announcement: String, accessibilityManager: AccessibilityManager) {
        val event = AccessibilityEvent.obtain()
        event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
        // obtain() takes an event from a pool, and sendAccessibilityEvent is relied on to recycle
        // it, so the event is not used after sending.
        event.text.add(announcement)
        accessibilityManager.sendAccessibilityEvent(event)
    }

    // Adds text, then sets contentDescription
    private fun postAnnouncementWithDescription(announcement: String, accessibilityManager: AccessibilityManager) {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        event.text.add(announcement)
        // Text and contentDescription are both set to the same string, so services that read
        // either field announce it.
        event.contentDescription = announcement
        accessibilityManager.sendAccessibilityEvent(event)
    }

    /**
     * Returns the [AccessibilityManager] if accessibility is enabled, null otherwise.
     */
    @JvmStatic
    fun getAccessibilityManager(context: Context): AccessibilityManager? {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return if (am != null && am.isEnabled) am else null
    }

    /**
     * Checks if accessibility services are enabled.
     */
    @JvmStatic
    fun isAccessibilityEnabled(context: Context): Boolean {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return am != null && am.isEnabled
    }

    /**
     * Registers an AccessibilityStateChangeListener on the given activity's AccessibilityManager.
     * Returns the AccessibilityManager instance if available, null otherwise.
     */
    @JvmStatic
    fun registerAccessibilityStateListener(
        context: FragmentActivity,
        listener: AccessibilityManager.AccessibilityStateChangeListener
    ): AccessibilityManager? {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        am?.apply {
            // Removing before adding keeps the listener registered once even if this is called
            // repeatedly, for example on every resume.
            removeAccessibilityStateChangeListener(listener)
            addAccessibilityStateChangeListener(listener)
        }
        return am
    }

    /**
     * Unregisters an AccessibilityStateChangeListener from a previously obtained AccessibilityManager.
     * No-op if [accessibilityManager] is null — **never** creates a new instance.
     */
    @JvmStatic
    fun unregisterAccessibilityStateListener(
        accessibilityManager: AccessibilityManager?,
        listener: AccessibilityManager.AccessibilityStateChangeListener
    ) {
        accessibilityManager?.removeAccessibilityStateChangeListener(listener)
    }

    /**
     * Sets focusable/focusableInTouchMode on a view.
     */
    @JvmStatic
    fun setViewFocusable(view: View?, focusable: Boolean) {
        // A view that is not VISIBLE is never made focusable, even when focusable is true. This
        // keeps hidden views out of the focus order.
        val canFocus = focusable && view != null && view.visibility == View.VISIBLE
        view?.isFocusable = canFocus
        view?.isFocusableInTouchMode = canFocus
    }

    /**
     * Announce text after a 500ms delay.
     */
    @JvmStatic
    fun announceTextDelayed(context: Context, text: String) {
        // getAccessibilityManager already returns null when accessibility is disabled, and
        // isEnabled is checked again here. The manager is captured now, so the delayed post uses
        // it even if the state changes during the wait.
        getAccessibilityManager(context)?.takeIf { it.isEnabled }?.let { am ->
            Handler(Looper.getMainLooper()).postDelayed({
                postAnnouncement(text, am)
            }, 500)
        }
    }

    /**
     * Announce text with event.text.add() + contentDescription 500ms delay.
     */
    @JvmStatic
    fun announceWithDescriptionDelayed(context: Context, text: String) {
        getAccessibilityManager(context)?.takeIf { it.isEnabled }?.let { am ->
            Handler(Looper.getMainLooper()).postDelayed({
                postAnnouncementWithDescription(text, am)
            }, 500)
        }
    }

    /**
     * Announce text with event.text.add() + contentDescription, 100ms delay.
     */
    @JvmStatic
    fun announceWithDescriptionQuick(context: Context, text: String) {
        getAccessibilityManager(context)?.takeIf { it.isEnabled }?.let { am ->
            Handler(Looper.getMainLooper()).postDelayed({
                postAnnouncementWithDescription(text, am)
            }, 100)
        }
    }

    /**
     * Interrupts all pending accessibility announcements.
     */
    @JvmStatic
    fun interruptAccessibility(context: FragmentActivity) {
        getAccessibilityManager(context)?.takeIf { it.isEnabled }?.let { am ->
            am.interrupt()
        }
    }

    /**
     * Checks if running on Amazon Fire TV.
     */
    @JvmStatic
    fun isAmazonFireTv(context: Context): Boolean {
        // This is a hard cast, unlike the safe casts used for AccessibilityManager, so a null
        // service throws here.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val isTV = uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        // The manufacturer is matched case-insensitively and a TV UI mode is also required, so
        // Amazon tablets do not count.
        val isAmazon = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
        return isTV && isAmazon
    }

    /**
     * Returns true when talkback is ON and NOT Amazon Fire TV.
     * Logs "otSDKAccessibilityLog" tag.
     */
    @JvmStatic
    fun logAccessibilityStatus(context: Context): Boolean {
        // Fire TV is excluded on purpose. Use isAccessibilityEnabledOnFireTv for that case.
        val isEnabled = isAccessibilityEnabled(context) && !isAmazonFireTv(context)
        OTLogger.debug("otSDKAccessibilityLog", "Accessibility enabled = $isEnabled")
        return isEnabled
    }

    /**
     * Returns true specifically for Amazon Fire TV case where talkback is ON.
     */
    @JvmStatic
    fun isAccessibilityEnabledOnFireTv(context: Context): Boolean {
        return isAccessibilityEnabled(context) && isAmazonFireTv(context)
    }

    // region Accessibility label helpers

    /**
     * Builds the aria-label for an alphabet filter button.
     * Replaces `<X>` with the first character and `<Y>` with the last character of [buttonLabel].
     * Prepends [selectedText] when all three flags are set.
     */
    @JvmStatic
    fun buildAlphabetAriaLabel(
        alphabetFilterAriaLabel: String,
        buttonLabel: String,
        isSelected: Boolean,
        isTalkBackEnabled: Boolean,
        isAmazonFireTv: Boolean,
        selectedText: String
    ): String {
        // first() and last() throw on an empty buttonLabel. A one-character label puts the same
        // character in both slots, e.g. "A" gives "A" for both <X> and <Y>.
        val label = alphabetFilterAriaLabel
            .replace("<X>", buttonLabel.first().toString())
            .replace("<Y>", buttonLabel.last().toString())
        // The selected prefix is added only on Fire TV with TalkBack on, so other devices always
        // get the bare label.
        return if (isSelected && isTalkBackEnabled && isAmazonFireTv) {
            "$selectedText. $label"
        } else {
            label
        }
    }

    /**
     * Builds the aria-label for an item, prepending [selectedText] when all three flags are set.
     */
    @JvmStatic
    fun buildSelectedAriaLabel(
        ariaLabel: String,
        isSelected: Boolean,
        isTalkBackEnabled: Boolean,
        isAmazonFireTv: Boolean,
        selectedText: String
    ): String {
        return if (isSelected && isTalkBackEnabled && isAmazonFireTv) {
            "$selectedText. $ariaLabel"
        } else {
            ariaLabel
        }
    }

    /**
     * Returns true when TalkBack exploration by touch is enabled.
     */
    @JvmStatic
    fun isTouchExplorationEnabled(context: Context): Boolean {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // Exploration by touch counts only while the manager itself is enabled.
        return am != null && am.isEnabled && am.isTouchExplorationEnabled
    }

    /**
     * Concatenates two sentences with a period and 3 spaces separator.
     * Handles null/empty edge cases.
     */
    @JvmStatic
    fun concatSentences(firstString: String?, secondString: String?): String {
        // Null and empty inputs are both turned into "", so the result is never null.
        val firstWord = if (firstString.isNullOrEmpty()) "" else firstString
        val secondWord = if (secondString.isNullOrEmpty()) "" else secondString
        // The separator is added only when both parts are non-empty. For example, ("Title",
        // "Body") gives "Title.   Body", while ("Title", null) gives "Title" with no trailing
        // period.
        return if (firstWord.isNotEmpty() && secondWord.isNotEmpty()) {
            "$firstWord.   $secondWord"
        } else {
            "$firstWord$secondWord"
        }
    }

    // endregion
}
