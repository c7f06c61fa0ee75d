package example

import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.OTBannerTVFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.TvContainerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * Runs [ExampleActivity] under Robolectric against the stub server, waits for the SDK start's answer and checks that
 * the consent UI is shown: the preference center on a phone, the banner on a TV ([runOnATv]).
 * Not a test of the suite (its name does not end in Test); run it with
 * `mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        launchAndAwait { activity ->
            assertNotNull("the preference center is not shown", activity.supportFragmentManager.findFragmentByTag("OT_PC"))
        }
    }

    /** The same on a TV (Robolectric's television qualifier): the TV consent UI opens on the banner. */
    @Test
    @Config(qualifiers = "television")
    fun runOnATv() {
        launchAndAwait { activity ->
            val tv = activity.supportFragmentManager.findFragmentByTag("OT_TV_CONTAINER") as TvContainerFragment?
            assertNotNull("the TV consent UI is not shown", tv)
            // single() throws unless the container holds exactly one child fragment.
            assertTrue(tv!!.childFragmentManager.fragments.single() is OTBannerTVFragment)
        }
    }

    /** Launches [ExampleActivity] against the stub server, waits for the SDK start's success, then runs [check]. */
    private fun launchAndAwait(check: (ExampleActivity) -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        // The AAR manifests are not merged here, so WorkManager (the consent log) is started by hand
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The intent below carries the port the server reports, not the 0 passed here.
        val server = StubServer.start(0)
        try {
            val intent = Intent(app, ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_SERVER_URL, "http://127.0.0.1:${server.port()}")
            // setup() runs create, start and resume, so onCreate has already started the SDK when
            // it returns.
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            // The answer is posted to the main looper from the fetch's thread: run the looper until it arrives
            val deadline = System.nanoTime() + 60_000_000_000L
            // Gives up after 60 s (60_000_000_000 ns). A result still null then fails the
            // assertion below.
            while (activity.result == null && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                // The short sleep lets the fetch's thread make progress between idles instead of
                // spinning.
                Thread.sleep(10)
            }
            val result = activity.result
            assertNotNull("the SDK start did not answer", result)
            assertEquals("OTSuccess", result!!.responseType)
            // Idled once more so that fragment transactions queued by the success callback are
            // committed before the check looks for them.
            shadowOf(Looper.getMainLooper()).idle()
            check(activity)
        } finally {
            // The server is stopped even when an assertion or the launch fails.
            server.stop()
        }
    }
}
