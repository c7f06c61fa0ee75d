/*
 * Checks the phone vendor list and its purpose filter, reached from the preference center's
 * view-all-vendors link. It covers each tab's vendors, a vendor switch followed by Confirm,
 * filtering by purpose, the tab-wide switch, leaving without saving, and the filter's fallback
 * button style. Each test gets a fresh SDK and activity from startSdk. openVendorList then opens
 * the center, unless it is already open, and the list, keeping the center in pc. Because the
 * list's adapter updates off the main thread, idle drains the main looper several times with short
 * sleeps, and assertRows retries until the rows match.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.HostActivity
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.PreferenceCenterFragment
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.VendorFilterFragment
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.VendorListFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone vendor list and its purpose filter, opened from the preference center as the app shows it, on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
class VendorListJobsTest : SdkTestSupport() {

    private lateinit var sdk: OTPublishersHeadlessSDK
    private lateinit var activity: HostActivity
    private lateinit var pc: PreferenceCenterFragment

    @Before
    fun startSdk() {
        // Starts the SDK before each test but leaves opening the preference center to
        // openVendorList.
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    @Test
    fun showsEachTabsVendors() {
        val list = openVendorList()
        assertRows(list, listOf("Sample Ad Exchange", "Sample Measurement Co"))
        // Tabs are chosen by their tag rather than their position.
        selectTab(list, "google")
        assertRows(list, listOf("Sample Ad Tech Provider"))
        selectTab(list, "general")
        assertRows(list, listOf("Sample Ad Network", "Sample Analytics Vendor"))
    }

    @Test
    fun vendorSwitchChangesItsConsentAndConfirmSavesIt() {
        val list = openVendorList()
        // Clicks the first row's switch. Vendor 1 in getVendorListUI("iab") then reads 1 before
        // anything is saved.
        rowSwitch(list, 0).performClick()
        idle()
        assertEquals(1, sdk.getVendorListUI("iab")!!.getJSONObject("1").getInt("consentStatus"))
        assertTrue(rowSwitch(list, 0).isChecked)

        assertEquals(View.VISIBLE, list.binding().content.vendorsConfirmChoicesBtn.visibility)
        list.binding().content.vendorsConfirmChoicesBtn.performClick()
        assertEquals(listOf("VendorList - Confirm"), postedInteractions())
        // Confirm logs the interaction, stores the list under OT_CMP_ACTIVE_VL with vendor 1 at 1,
        // and closes the list.
        assertEquals(1, JSONObject(prefs().getString("OT_CMP_ACTIVE_VL", "{}")!!).getJSONObject("1").getInt("consentStatus"))
        assertFalse(list.isAdded)
    }

    @Test
    fun filterShowsTheGroupsApplyNarrowsTheListAndCancelKeepsTheFilter() {
        val list = openVendorList()
        var filter = openFilter(list)
        val groups = filter.filterList
        assertEquals(listOf("Personalised Advertising"), texts(groups, R.id.filter_purpose_name))

        // Checking the only group and applying narrows the list to Sample Ad Exchange.
        groups.getChildAt(0).findViewById<CheckBox>(R.id.filter_purpose_check).performClick()
        filter.applyButton.performClick()
        idle()
        assertFalse(filter.isAdded)
        assertRows(list, listOf("Sample Ad Exchange"))

        filter = openFilter(list)
        val check = filter.filterList.getChildAt(0).findViewById<CheckBox>(R.id.filter_purpose_check)
        // The reopened filter shows the applied choice still checked.
        assertTrue(check.isChecked)
        check.performClick()
        // Unchecking and then cancelling must leave the applied filter as it was, so filters still
        // holds only C0003.
        filter.cancelButton.performClick()
        idle()
        assertFalse(filter.isAdded)
        assertEquals(setOf("C0003"), list.viewModel.value.filters.keys)
        assertRows(list, listOf("Sample Ad Exchange"))
    }

    @Test
    fun generalVendorsAreFilteredByTheirGroupsAndTheTabSwitchCoversTheTab() {
        val list = openVendorList()
        selectTab(list, "general")
        val filter = openFilter(list)
        // On the general tab the filter offers the groups of the general vendors, two here.
        assertEquals(listOf("Performance", "Personalised Advertising"), texts(filter.filterList, R.id.filter_purpose_name))
        // Checking row 0, Performance, keeps only Sample Analytics Vendor.
        filter.filterList.getChildAt(0).findViewById<CheckBox>(R.id.filter_purpose_check).performClick()
        filter.applyButton.performClick()
        idle()
        assertRows(list, listOf("Sample Analytics Vendor"))

        // With the filter narrowing the rows, the tab's switch sets V1 to 1 and leaves V2 at 0.
        list.binding().content.consentSwitch.performClick()
        idle()
        val general = sdk.getVendorListUI("general")!!
        assertEquals(1, general.getJSONObject("V1").getInt("consentStatus"))
        assertEquals(0, general.getJSONObject("V2").getInt("consentStatus"))
    }

    @Test
    fun closingUnsavedKeepsThePreferenceCenterAndConfirmClosesItToo() {
        val first = openVendorList()
        first.binding().content.backFromVendorList.performClick()
        idle()
        assertFalse(first.isAdded)
        assertTrue(pc.isAdded)

        // Reuses the preference center already open in pc. A new list fragment is created each
        // time.
        val second = openVendorList(fromOpenPreferenceCenter = true)
        assertTrue(second !== first)
        // Confirm closes both the list and the preference center, unlike back.
        second.binding().content.vendorsConfirmChoicesBtn.performClick()
        idle()
        assertFalse(second.isAdded)
        assertFalse(pc.isAdded)
    }

    @Test
    fun theFiltersApplyButtonFallsBackToThePreferenceCenterTextAndColours() {
        // Removes the buttons block from pcUIData. start runs again so the SDK takes in the
        // changed data.
        serveChangedData("preferences") { it.getJSONObject("pcUIData").remove("buttons") }
        start(sdk)

        val apply = openFilter(openVendorList()).applyButton
        // Without button styling, Apply shows the text "Apply" in white.
        assertEquals("Apply", apply.text.toString())
        assertEquals(Color.WHITE, apply.currentTextColor)
    }

    /** Opens the preference center as the app does, then the vendor list through its "view all vendors" link. */
    private fun openVendorList(fromOpenPreferenceCenter: Boolean = false): VendorListFragment {
        // Skips showing the center again when the caller reuses the one already in pc.
        if (!fromOpenPreferenceCenter) {
            sdk.showPreferenceCenterUI(activity, OTConfiguration())
            idle()
            pc = activity.supportFragmentManager.findFragmentByTag("OT_PC") as PreferenceCenterFragment
        }
        pc.requireView().findViewById<View>(R.id.view_all_vendors).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentByTag("OT_VENDOR_LIST") as VendorListFragment
    }

    private fun openFilter(list: VendorListFragment): VendorFilterFragment {
        list.binding().content.filterVendors.performClick()
        idle()
        return activity.supportFragmentManager.findFragmentByTag("OT_VENDOR_FILTER") as VendorFilterFragment
    }

    /**
     * first throws NoSuchElementException if no tab has the given tag.
     */
    private fun selectTab(list: VendorListFragment, type: String) {
        val tabs = list.binding().content.tabLayout
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == type }.select()
        idle()
    }

    private fun rows(list: VendorListFragment) = texts(list.binding().content.vendorsRecyclerView, R.id.vendor_name)

    /** The list's rows once the adapter has taken in its new list (it is diffed off the main thread), at most 5 s. */
    private fun assertRows(list: VendorListFragment, expected: List<String>) {
        // 5_000_000_000 ns is the five-second limit.
        val deadline = System.nanoTime() + 5_000_000_000L
        // Each call to idle also sleeps, giving the background diff time to post its result.
        while (rows(list) != expected && System.nanoTime() < deadline) idle()
        assertEquals(expected, rows(list))
    }

    private fun rowSwitch(list: VendorListFragment, index: Int): CompoundButton =
        list.binding().content.vendorsRecyclerView.getChildAt(index).findViewById(R.id.vendor_consent_switch)

    /**
     * Lays the RecyclerView out at 1080 by 1920 so its rows exist, then reads the TextView with
     * the given id from each row, in display order.
     */
    private fun texts(recycler: RecyclerView, id: Int): List<String> {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /** Runs what the main looper holds, waiting for the lists' background diffing. */
    private fun idle() {
        // Five rounds of draining, each followed by a 20 ms sleep, give background work about 100
        // ms to post back to the main looper. The final drain runs whatever was posted last.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
