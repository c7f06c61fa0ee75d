package example

import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * Runs [ExampleActivity] under Robolectric against the stub server, waits for the SDK start's answer and checks that
 * the preference center is shown.
 * Not a test of the suite (its name does not end in Test); run it with
 * `mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The AAR manifests are not merged here, so WorkManager (the consent log) is started by hand
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val server = StubServer.start(0)
        try {
            val intent = Intent(app, ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_SERVER_URL, "http://127.0.0.1:${server.port()}")
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            // The answer is posted to the main looper from the fetch's thread: run the looper until it arrives
            val deadline = System.nanoTime() + 60_000_000_000L
            while (activity.result == null && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            val result = activity.result
            assertNotNull("the SDK start did not answer", result)
            assertEquals("OTSuccess", result!!.responseType)
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull("the preference center is not shown", activity.supportFragmentManager.findFragmentByTag("OT_PC"))
        } finally {
            server.stop()
        }
    }
}
