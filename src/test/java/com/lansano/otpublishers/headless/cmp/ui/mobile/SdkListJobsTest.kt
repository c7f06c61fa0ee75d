package com.lansano.otpublishers.headless.cmp.ui.mobile

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.SdkListFragment
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.GroupIdUtils
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.nio.file.Files

/** The phone SDK list, opened as the preference center's "view all SDKs" link opens it, on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
class SdkListJobsTest : SdkTestSupport() {

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    @Test
    fun showsTheChosenGroupsSdksAndASwitchChangesAnSdksConsent() {
        serveSdkLevelOptOut()
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val list = openSdkList(sdk, "true")
        val rows = rows(list)

        assertEquals(listOf("Crash Reporter", "Usage Analytics", "Performance Monitor"), rows.map { it.text(R.id.sdk_name) })
        // the always-active SDK has no switch but the always-active text
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.sdk_consent_switch).visibility)
        assertEquals("Always Active", rows[0].text(R.id.sdk_always_active))

        val usageAnalytics = rows[1].findViewById<CompoundButton>(R.id.sdk_consent_switch)
        assertFalse(usageAnalytics.isChecked)
        usageAnalytics.performClick()
        assertEquals(1, sdk.getSDKConsentLocal("S2"))
        assertEquals(0, sdk.getSDKConsentLocal("S3"))
    }

    @Test
    fun withoutSdkLevelOptOutTheListHasNoSwitches() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val rows = rows(openSdkList(sdk, sdk.preferenceCenterData!!.getJSONObject("pcUIData").getJSONObject("general")
            .optBoolean("sdkLevelOptOutShow").toString()))
        assertEquals(3, rows.size)
        assertTrue(rows.all { it.findViewById<View>(R.id.sdk_consent_switch).visibility == View.GONE })
    }

    @Test
    fun backClosesTheListAndTellsThePreferenceCenter() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        var navigatedBack = false
        val list = openSdkList(sdk, "false") { navigatedBack = true }
        list.requireView().findViewById<View>(R.id.back_from_sdk_list).performClick()
        idle()
        assertFalse(list.isAdded)
        assertTrue(navigatedBack)
    }

    /** Serves a copy of the stub data whose preference-center data turns SDK-level opt-outs on. */
    private fun serveSdkLevelOptOut() {
        val dir = Files.createTempDirectory("stub-data")
        File("stubs/data").listFiles()!!.forEach { it.copyTo(dir.resolve(it.name).toFile()) }
        val preferences = dir.resolve("preferences.json").toFile()
        val data = org.json.JSONObject(preferences.readText())
        data.getJSONObject("pcUIData").getJSONObject("general").put("sdkLevelOptOutShow", true)
        preferences.writeText(data.toString())
        server.stop()
        server = StubServer.start(0, dir)
        pointAt(serverUrl)
    }

    /** Opens the SDK list with the arguments the preference center gives it (all groups' ids). */
    private fun openSdkList(sdk: OTPublishersHeadlessSDK, sdkLevelOptOutShow: String, onBack: () -> Unit = {}): SdkListFragment {
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val list = SdkListFragment()
        list.headlessSdk = sdk
        list.onNavigateBackCallback = onBack
        list.arguments = Bundle().apply {
            putString("OT_GROUP_ID_LIST", GroupIdUtils.getGroupIds(ConsentDataManager(app).getPcGroups()).toString())
            putString("sdkLevelOptOutShow", sdkLevelOptOutShow)
            putString("ALWAYS_ACTIVE_TEXT", "Always Active")
            putString("ALWAYS_ACTIVE_TEXT_COLOR", "#1A73C8")
        }
        MobileDataUtils.showFragment(activity, list, "OT_SDK_LIST")
        idle()
        return list
    }

    private fun rows(list: SdkListFragment): List<View> {
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.sdk_list_recycler_view)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
