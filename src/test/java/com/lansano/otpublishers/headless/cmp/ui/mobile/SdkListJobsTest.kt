/*
 * Checks the phone SDK list reached from the preference center's view-all-SDKs link: which SDKs it
 * shows, when rows carry consent switches, the search filter and the Allow All toggle. Tests that
 * need switches call serveSdkLevelOptOut before start, because the served preference-center data
 * decides whether switches appear. openSdkList builds a host activity, opens the center and then
 * the list, and stores the center in pc so a test can check it is still there after leaving the
 * list. rows lays the RecyclerView out and returns its row views in display order.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile

import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.HostActivity
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.PreferenceCenterFragment
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.SdkListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone SDK list, opened from the preference center as the app shows it, on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
class SdkListJobsTest : SdkTestSupport() {

    /**
     * Set by openSdkList so tests can confirm the preference center stays added beneath the list.
     */
    private lateinit var pc: PreferenceCenterFragment

    @Test
    fun showsTheChosenGroupsSdksAndASwitchChangesAnSdksConsent() {
        // Called before start, so the data the SDK fetches already has SDK-level opt-outs on.
        serveSdkLevelOptOut()
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val list = openSdkList(sdk)
        val rows = rows(list)

        assertEquals(listOf("Crash Reporter", "Usage Analytics", "Performance Monitor"), rows.map { it.text(R.id.sdk_name) })
        // the always-active SDK has no switch but the always-active text
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.sdk_consent_switch).visibility)
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.sdk_always_active).visibility)
        assertEquals("Always Active", rows[0].text(R.id.sdk_always_active))

        val usageAnalytics = rows[1].findViewById<CompoundButton>(R.id.sdk_consent_switch)
        // Usage Analytics starts unchecked. One click stages 1 for S2 only and leaves S3 at 0,
        // with nothing saved.
        assertFalse(usageAnalytics.isChecked)
        usageAnalytics.performClick()
        assertEquals(1, sdk.getSDKConsentLocal("S2"))
        assertEquals(0, sdk.getSDKConsentLocal("S3"))

        // Back removes only the list and leaves the preference center in place.
        list.requireView().findViewById<View>(R.id.back_from_sdk_list).performClick()
        idle()
        assertFalse(list.isAdded)
        assertTrue(pc.isAdded)
    }

    @Test
    fun withoutSdkLevelOptOutTheListHasNoSwitches() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val rows = rows(openSdkList(sdk))
        // Without the flag the same three SDKs appear, each with its switch hidden.
        assertEquals(3, rows.size)
        assertTrue(rows.all { it.findViewById<View>(R.id.sdk_consent_switch).visibility == View.GONE })
    }

    @Test
    fun theSearchNarrowsTheRowsByName() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val list = openSdkList(sdk)
        val search = list.requireView().findViewById<EditText>(R.id.sdk_list_search)
        val noResults = list.requireView().findViewById<TextView>(R.id.sdk_list_no_results)
        assertEquals("Search", search.hint.toString())

        // The match is on the name and ignores case: the query "analytics" finds "Usage
        // Analytics".
        search.setText("analytics")
        assertEquals(listOf("Usage Analytics"), rows(list).map { it.text(R.id.sdk_name) })
        assertEquals(View.GONE, noResults.visibility)
        search.setText("no such sdk")
        // A query with no match empties the list and shows the no-results text, and clearing the
        // query brings back all three rows.
        assertTrue(rows(list).isEmpty())
        assertEquals(View.VISIBLE, noResults.visibility)
        assertEquals("No results found", noResults.text.toString())
        search.setText("")
        assertEquals(3, rows(list).size)
    }

    @Test
    fun allowAllStagesTheConsentOfEverySdkWithASwitch() {
        serveSdkLevelOptOut()
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val list = openSdkList(sdk)
        val allowAll = list.requireView().findViewById<CompoundButton>(R.id.sdk_list_allow_all)
        assertEquals("Allow All", allowAll.text.toString())

        // Allow All toggles like the row switches: the first click stages 1 for S2 and S3, and the
        // second sets both back to 0.
        allowAll.performClick()
        assertEquals(listOf(1, 1), listOf("S2", "S3").map { sdk.getSDKConsentLocal(it) })
        // drop(1) skips the always-active first row, whose switch is hidden.
        assertTrue(rows(list).drop(1).all { it.findViewById<CompoundButton>(R.id.sdk_consent_switch).isChecked })
        allowAll.performClick()
        assertEquals(listOf(0, 0), listOf("S2", "S3").map { sdk.getSDKConsentLocal(it) })
    }

    /** Serves a copy of the stub data whose preference-center data turns SDK-level opt-outs on. */
    private fun serveSdkLevelOptOut() = serveChangedData("preferences") {
        it.getJSONObject("pcUIData").getJSONObject("general").put("sdkLevelOptOutShow", true)
    }

    /** Opens the preference center as the app does, then the SDK list through its "view all SDKs" link. */
    private fun openSdkList(sdk: OTPublishersHeadlessSDK): SdkListFragment {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        sdk.showPreferenceCenterUI(activity)
        idle()
        pc = activity.supportFragmentManager.findFragmentByTag("OT_PC") as PreferenceCenterFragment
        // The link adds the SDK list under the tag OT_SDK_LIST. The cast below throws if it is
        // missing.
        pc.requireView().findViewById<View>(R.id.view_all_sdks).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentByTag("OT_SDK_LIST") as SdkListFragment
    }

    private fun rows(list: SdkListFragment): List<View> {
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.sdk_list_recycler_view)
        // Exact 1080 by 1920 specs make the RecyclerView create views for the rows that fit. Only
        // those are returned.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
