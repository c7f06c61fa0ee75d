package com.lansano.otpublishers.headless.cmp.ui.tv

import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.OTBannerTVFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.TvContainerFragment
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The TV consent UI as an app shows it: the SDK started against the stub server, then
 * [OTPublishersHeadlessSDK.showTvConsentUI] on a host activity; the screens are driven with the remote's keys.
 */
abstract class TvConsentUiTestSupport : SdkTestSupport() {

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    protected lateinit var sdk: OTPublishersHeadlessSDK
    protected lateinit var host: Host
    protected val events = CopyOnWriteArrayList<ConsentEvent>()

    /** Starts the SDK and shows the TV consent UI; returns its container. */
    protected fun showTvUi(): TvContainerFragment {
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        sdk.showTvConsentUI(host, object : EventCallback() {
            override fun onEvent(event: ConsentEvent) {
                events.add(event)
            }
        })
        idle()
        return container()
    }

    protected fun container() = host.supportFragmentManager.findFragmentByTag("OT_TV_CONTAINER") as TvContainerFragment

    protected fun banner(): OTBannerTVFragment =
        container().childFragmentManager.fragments.filterIsInstance<OTBannerTVFragment>().single()

    protected fun idle() {
        host.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses and releases [keyCode] on [view], as the remote does on the focused view. */
    protected fun press(view: View, keyCode: Int = KeyEvent.KEYCODE_DPAD_CENTER) {
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    /** Idles the main looper until [condition] holds (at most 20 s). */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!condition() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(what, condition())
    }

    /** Waits for a consent save of [interaction] and runs its log worker; returns the log the server received. */
    protected fun consentLog(interaction: String): JSONObject {
        waitFor("consent saved: $interaction") { events.any { it.eventType == 17 && it.interactionType == interaction } }
        runConsentWorker()
        return JSONObject(server.posted("save-log-consent").last())
    }
}
