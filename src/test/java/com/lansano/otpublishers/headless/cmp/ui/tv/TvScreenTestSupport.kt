package com.lansano.otpublishers.headless.cmp.ui.tv

import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.PreferenceCenterFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.TvContainerFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.TvPurposeDetailFragment
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.nio.file.Files

/**
 * Set-up of the TV screen tests: the SDK started against the stub server, a host activity, the TV consent UI
 * shown on it as an app shows it, and the remote's keys and the list rows as a viewer meets them.
 */
abstract class TvScreenTestSupport : SdkTestSupport() {

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    protected lateinit var sdk: OTPublishersHeadlessSDK
    protected lateinit var activity: Host
    protected val events = ArrayList<ConsentEvent>()
    protected val eventListener = object : EventCallback() {
        override fun onEvent(event: ConsentEvent) {
            events.add(event)
        }
    }

    @Before
    fun startSdk() {
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        activity = Robolectric.buildActivity(Host::class.java).setup().get()
    }

    /** Serves the stub data with [change] applied to preferences.json, and starts the SDK again on it. */
    protected fun serveChangedPreferences(change: (JSONObject) -> Unit) {
        val dir = Files.createTempDirectory("stub-data")
        File("stubs/data").listFiles()!!.forEach { it.copyTo(dir.resolve(it.name).toFile()) }
        val preferences = dir.resolve("preferences.json").toFile()
        preferences.writeText(JSONObject(preferences.readText()).apply(change).toString())
        server.stop()
        server = StubServer.start(0, dir)
        pointAt(serverUrl)
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
    }

    /** Shows the TV consent UI as an app does and selects the banner's Manage Preferences: the preference center opens. */
    protected fun openPreferenceCenter(): PreferenceCenterFragment {
        sdk.showTvConsentUI(activity, eventListener)
        idle()
        val container = activity.supportFragmentManager.findFragmentByTag("OT_TV_CONTAINER") as TvContainerFragment
        select(container.bannerFragment!!.requireView().findViewById(R.id.btn_mp_TV))
        val deadline = System.currentTimeMillis() + 10_000
        while (container.preferenceCenterFragment?.view == null && System.currentTimeMillis() < deadline) idle()
        return container.preferenceCenterFragment!!
    }

    /** Selects the group row named [groupName] in the preference center, which opens its purpose detail. */
    protected fun openPurposeDetail(groupName: String): TvPurposeDetailFragment {
        val pc = openPreferenceCenter()
        val list = pc.requireView().findViewById<RecyclerView>(R.id.ot_tv_pc_group_list)
        select(rowViews(list).first { it.findViewById<TextView>(R.id.tv_grp_name).text.toString() == groupName })
        return pc.childFragmentManager.findFragmentByTag("OT_PURPOSE_DETAIL") as TvPurposeDetailFragment
    }

    /** Presses the remote's select key (D-pad centre) on [view]. */
    protected fun select(view: View) = press(view, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)

    /** Presses [keyCode] on [view], which takes focus first as the remote moves it there (a layout handles keys only when focused). */
    protected fun press(view: View, keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) {
        view.requestFocus()
        view.dispatchKeyEvent(KeyEvent(action, keyCode))
        idle()
    }

    protected fun click(view: View) {
        view.performClick()
        idle()
    }

    /** The rows of [list] after a layout pass. */
    protected fun rowViews(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1920, 1080)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The names shown by the rows of [list]. */
    protected fun rows(list: RecyclerView): List<String> =
        rowViews(list).map { it.findViewById<TextView>(R.id.tv_grp_name).text.toString() }

    /** The interaction types of the consent logs the server received, after the pending log worker ran. */
    protected fun postedInteractions(): List<String> {
        runConsentWorker()
        return server.posted("save-log-consent").map { JSONObject(it).getString("interactionType") }
    }

    protected fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
