package com.lansano.otpublishers.headless.cmp.ui.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.HostActivity
import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.OTBannerTVFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.PreferenceCenterFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.TvContainerFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.TvPurposeDetailFragment
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Set-up of the TV screen tests: the SDK started against the stub server, a host activity, the TV consent UI
 * shown on it as an app shows it, and the remote's keys and the list rows as a viewer meets them.
 */
abstract class TvScreenTestSupport : SdkTestSupport() {

    protected lateinit var sdk: OTPublishersHeadlessSDK
    protected lateinit var activity: HostActivity
    /**
     * waitFor polls this list while events may still be added from another thread, so it must be
     * safe to read while it changes.
     */
    protected val events = CopyOnWriteArrayList<ConsentEvent>()
    protected val eventListener = object : EventCallback() {
        override fun onEvent(event: ConsentEvent) {
            events.add(event)
        }
    }

    @Before
    fun startSdk() {
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        // setup() takes the activity to resumed, so the consent UI's fragment transactions can
        // commit on it.
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /** Serves the stub data with [change] applied to preferences.json, and starts the SDK again on it. */
    protected fun serveChangedPreferences(change: (JSONObject) -> Unit) {
        serveChangedData("preferences", change = change)
        // A new instance replaces sdk, so the tests' later calls use the one started on the
        // changed data.
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
    }

    /** Shows the TV consent UI on the host activity as an app does; returns its container. */
    protected fun showTvUi(): TvContainerFragment {
        sdk.showTvConsentUI(activity, eventListener)
        idle()
        return container()
    }

    /**
     * An `as` cast of null throws, so this fails once the UI has closed; checks for absence look
     * the tag up directly.
     */
    protected fun container() = activity.supportFragmentManager.findFragmentByTag("OT_TV_CONTAINER") as TvContainerFragment

    /**
     * This throws if the container has not created its banner yet.
     */
    protected fun banner(): OTBannerTVFragment = container().bannerFragment!!

    /** Shows the TV consent UI and selects the banner's Manage Preferences: the preference center opens. */
    protected fun openPreferenceCenter(): PreferenceCenterFragment {
        val container = showTvUi()
        select(banner().btnManagePrefTV)
        // The fragment can exist before its view does; the preference center is returned only once
        // onCreateView has run.
        waitFor("the preference center opened") { container.preferenceCenterFragment?.view != null }
        return container.preferenceCenterFragment!!
    }

    /** Selects the group row named [groupName] in the preference center, which opens its purpose detail. */
    protected fun openPurposeDetail(groupName: String): TvPurposeDetailFragment {
        val pc = openPreferenceCenter()
        val list = pc.requireView().findViewById<RecyclerView>(R.id.ot_tv_pc_group_list)
        // first() throws if no row shows groupName.
        select(rowViews(list).first { it.findViewById<TextView>(R.id.tv_grp_name).text.toString() == groupName })
        return pc.childFragmentManager.findFragmentByTag("OT_PURPOSE_DETAIL") as TvPurposeDetailFragment
    }

    /** Presses the remote's select key (D-pad centre) on [view]. */
    protected fun select(view: View) = press(view)

    /** Presses and releases [keyCode] on [view], which takes focus first as the remote moves it there (a layout handles keys only when focused). */
    protected fun press(view: View, keyCode: Int = KeyEvent.KEYCODE_DPAD_CENTER) {
        view.requestFocus()
        // Both DOWN and UP are sent, so handlers that act on either one are exercised.
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    protected fun click(view: View) {
        view.performClick()
        idle()
    }

    /** The rows of [list] after a layout pass. */
    protected fun rowViews(list: RecyclerView): List<View> {
        // A RecyclerView creates rows only during layout; an exact 1920 by 1080 pass gives every
        // row of the stub data room.
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1920, 1080)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The names shown by the rows of [list]. */
    protected fun rows(list: RecyclerView): List<String> =
        rowViews(list).map { it.findViewById<TextView>(R.id.tv_grp_name).text.toString() }

    /** Waits for a consent save of [interaction] and runs its log worker; returns the log the server received. */
    protected fun consentLog(interaction: String): JSONObject {
        waitFor("consent saved: $interaction") { events.any { it.eventType == 17 && it.eventAction == interaction } }
        runConsentWorker()
        // last() takes the newest post, the one this save's worker sent.
        return JSONObject(server.posted("save-log-consent").last())
    }

    protected fun idle() {
        // Committed fragments are attached before the looper runs their callbacks.
        activity.supportFragmentManager.executePendingTransactions()
        // Each short sleep lets work from background threads post to the main looper, and the next
        // idle runs it.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // This runs whatever the last sleep delivered.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
