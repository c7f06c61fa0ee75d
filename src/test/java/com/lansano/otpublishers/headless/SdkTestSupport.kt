package com.lansano.otpublishers.headless

import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProfileSyncParams
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StubServer
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/** The stub server's data file stubs/data/[name].json. */
fun stubData(name: String) = JSONObject(File("stubs/data/$name.json").readText())

/** The app's activity that hosts the SDK's screens in the UI tests. */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity is created with an AppCompat theme, which
        // AppCompatActivity requires.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

/**
 * Set-up shared by the tests run against the stub server. Before each test: the test WorkManager (the AARs' manifests
 * are not merged, so nothing else starts it), a stub server, and the SDK's base URL and proxy URLs pointed at it.
 * After each: the server stopped and the URLs cleared (they are static and would reach the next test).
 */
abstract class SdkTestSupport {

    protected lateinit var app: Application
    protected lateinit var server: StubServer

    @Before
    fun startStubServer() {
        app = RuntimeEnvironment.getApplication()
        // Set up before any SDK call, since the SDK enqueues the consent-log worker through this
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Port 0 takes any free port. serverUrl reads the real one back through port().
        server = StubServer.start(0)
        pointAt(serverUrl)
    }

    @After
    fun stopStubServer() {
        server.stop()
        pointAt(null)
    }

    protected val serverUrl get() = "http://127.0.0.1:${server.port()}"

    /** Points the SDK's base URL and its data and consent-log proxy URLs at [base]; null clears them. */
    protected fun pointAt(base: String?) {
        OTCustomConfigurator.setBaseUrl(base)
        PROXIES.forEach { (type, path) -> OTCustomConfigurator.setProxyDomainURLString(type, base?.let { "$it/cfw/cmp/v1/$path" }) }
    }

    /** Serves a copy of the stub data with [change] applied to each of the data files [names] (stubs/data/<name>.json). */
    protected fun serveChangedData(vararg names: String, change: (JSONObject) -> Unit) {
        val dir = Files.createTempDirectory("stub-data")
        // Every data file is copied, so the files not named are still served unchanged.
        File("stubs/data").listFiles()!!.forEach { it.copyTo(dir.resolve(it.name).toFile()) }
        names.forEach { dir.resolve("$it.json").toFile().writeText(stubData(it).apply(change).toString()) }
        server.stop()
        // The new server may listen on another port, so the URLs are pointed at it again.
        server = StubServer.start(0, dir)
        pointAt(serverUrl)
    }

    /** The address of a stopped local server: nothing answers there. */
    protected fun closedUrl(): String {
        // The port is taken and then released, so requests to it find nothing listening.
        val closed = StubServer.start(0)
        return "http://127.0.0.1:${closed.port()}".also { closed.stop() }
    }

    /** The SDK's preference file [name] (".OT_CMP_USER.<profile>", legacy "OTT_DEFAULT_USER"). */
    protected fun prefs(name: String = ".OT_CMP_DEFAULT_USER"): SharedPreferences = PreferencesFactory(app, name).preferences

    /** Runs [call] and idles the main looper until its callback answers (at most 30 s). */
    protected fun await(call: (OTCallback) -> Unit): OTResponse {
        val result = AtomicReference<OTResponse>()
        call(object : OTCallback {
            // Failures are captured too, so an error answer is returned to the test instead of
            // running out the wait.
            override fun onSuccess(response: OTResponse) = result.set(response)
            override fun onFailure(response: OTResponse) = result.set(response)
        })
        // 30 s in nanoseconds. Each round idles the main looper and then sleeps 10 ms so
        // background threads can post their callbacks.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (result.get() == null && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNotNull("no answer from the SDK", result.get())
        return result.get()
    }

    /** Idles the main looper until [condition] holds (at most 20 s). */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!condition() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The condition is checked once more, so a state reached on the last round still passes.
        assertTrue(what, condition())
    }

    /** Starts [sdk] as an app does, with [APP_ID], and waits for its answer. */
    protected fun start(sdk: OTPublishersHeadlessSDK, params: OTSdkParams? = null): OTResponse =
        await { sdk.startSDK("cdn.example", APP_ID, "en", params, it) }

    /** Start parameters creating a profile for [identifier] (an email), with profile sync only when an [auth] token is given. */
    protected fun syncParams(identifier: String, auth: String?): OTSdkParams =
        OTSdkParams.SdkParamsBuilder.newInstance().shouldCreateProfile("true").setProfileSyncParams(
            OTProfileSyncParams.OTProfileSyncParamsBuilder.newInstance().setSyncProfile((auth != null).toString())
                .setIdentifier(identifier).setIdentifierType("email").setSyncProfileAuth(auth).build()
        ).build()

    /** Gives the pending consent-log worker its network, which runs it here; returns its id. */
    protected fun runConsentWorker(): UUID {
        // Idled first so the pending save has stored the worker id before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val id = UUID.fromString(prefs().getString("OT_CMP_SDK_LAST_WORKER_ID", null))
        // The worker runs only once its constraints are met. This meets them for that id alone.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // WorkManager starts it on its own thread: wait until it has run (finished, or enqueued again to retry)
        waitFor("consent-log worker ran") {
            WorkManager.getInstance(app).getWorkInfoById(id).get()!!
                .let { it.state != WorkInfo.State.RUNNING && (it.state.isFinished || it.runAttemptCount > 0) }
        }
        return id
    }

    /** Whether a consent log's worker is enqueued (the screens save consent on a background thread). */
    protected fun consentLogQueued(): Boolean {
        val id = prefs().getString("OT_CMP_SDK_LAST_WORKER_ID", null) ?: return false
        // WorkManager has no info for an id it never enqueued, which gives null here.
        return WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(id)).get() != null
    }

    /** The interaction types of the consent logs the server received. */
    protected fun loggedInteractions(): List<String> =
        server.posted("save-log-consent").map { JSONObject(it).getString("interactionType") }

    /** Runs the pending consent-log worker; returns the interaction types of the consent logs the server received. */
    protected fun postedInteractions(): List<String> {
        runConsentWorker()
        return loggedInteractions()
    }

    /** The values of header [name] in the requests sent since ShadowLog was cleared (the SDK logs each request's headers). */
    protected fun sentHeader(name: String): Set<String> =
        ShadowLog.getLogs().filter { it.tag == "OTCMP_DEBUG" && it.msg.startsWith("Header: $name = ") }
            .map { it.msg.removePrefix("Header: $name = ") }.toSet()

    companion object {
        const val APP_ID = "test-app-id"
        // Keyed by the proxy type's class, which setProxyDomainURLString takes.
        private val PROXIES = mapOf(
            OTProxyType.BannerData::class.java to "banner",
            OTProxyType.PreferenceCenterData::class.java to "preferences",
            OTProxyType.VendorData::class.java to "vendors",
            OTProxyType.LogConsent::class.java to "save-log-consent"
        )
    }
}
