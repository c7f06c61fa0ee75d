package com.lansano.otpublishers.headless.cmp.ui.mobile

import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.UI.FilterActionListener
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.VendorFilterFragment
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.VendorListFragment
import com.lansano.otpublishers.headless.cmp.ui.mobile.mobiledatautils.MobileDataUtils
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
import stubs.StubServer
import java.io.File
import java.nio.file.Files

/** The phone vendor list and its purpose filter, opened as the preference center opens them, on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
class VendorListJobsTest : SdkTestSupport() {

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    private lateinit var sdk: OTPublishersHeadlessSDK
    private lateinit var activity: Host

    @Before
    fun startSdk() {
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        activity = Robolectric.buildActivity(Host::class.java).setup().get()
    }

    @Test
    fun showsEachTabsVendors() {
        val list = openVendorList()
        assertEquals(listOf("Sample Ad Exchange", "Sample Measurement Co"), rows(list))
        selectTab(list, "google")
        assertEquals(listOf("Sample Ad Tech Provider"), rows(list))
        selectTab(list, "general")
        assertEquals(listOf("Sample Ad Network", "Sample Analytics Vendor"), rows(list))
    }

    @Test
    fun vendorSwitchChangesItsConsentAndConfirmSavesIt() {
        val list = openVendorList()
        rowSwitch(list, 0).performClick()
        idle()
        assertEquals(1, sdk.getVendorListUI("iab")!!.getJSONObject("1").getInt("consentStatus"))
        assertTrue(rowSwitch(list, 0).isChecked)

        list.binding().content.vendorsConfirmChoicesBtn.performClick()
        runConsentWorker()
        assertEquals(listOf("VendorList - Confirm"), server.posted("save-log-consent").map { JSONObject(it).getString("interactionType") })
        assertEquals(1, JSONObject(prefs().getString("OT_CMP_ACTIVE_VL", "{}")!!).getJSONObject("1").getInt("consentStatus"))
        assertFalse(list.isAdded)
    }

    @Test
    fun filterShowsTheGroupsApplyNarrowsTheListAndCancelKeepsTheFilter() {
        val list = openVendorList()
        var filter = openFilter(list)
        val groups = filter.filterList
        assertEquals(listOf("Personalised Advertising"), texts(groups, R.id.filter_purpose_name))

        groups.getChildAt(0).findViewById<CheckBox>(R.id.filter_purpose_check).performClick()
        filter.applyButton.performClick()
        idle()
        assertFalse(filter.isAdded)
        assertEquals(listOf("Sample Ad Exchange"), rows(list))

        filter = openFilter(list)
        val check = filter.filterList.getChildAt(0).findViewById<CheckBox>(R.id.filter_purpose_check)
        assertTrue(check.isChecked)
        check.performClick()
        filter.cancelButton.performClick()
        idle()
        assertFalse(filter.isAdded)
        assertEquals(listOf("Sample Ad Exchange"), rows(list))
    }

    @Test
    fun generalVendorsAreFilteredByTheirGroupsAndTheTabSwitchCoversTheTab() {
        val list = openVendorList()
        selectTab(list, "general")
        val filter = openFilter(list)
        assertEquals(listOf("Performance", "Personalised Advertising"), texts(filter.filterList, R.id.filter_purpose_name))
        filter.filterList.getChildAt(0).findViewById<CheckBox>(R.id.filter_purpose_check).performClick()
        filter.applyButton.performClick()
        idle()
        assertEquals(listOf("Sample Analytics Vendor"), rows(list))

        list.binding().content.consentSwitch.performClick()
        idle()
        val general = sdk.getVendorListUI("general")!!
        assertEquals(1, general.getJSONObject("V1").getInt("consentStatus"))
        assertEquals(0, general.getJSONObject("V2").getInt("consentStatus"))
    }

    @Test
    fun closingUnsavedAndConfirmingReportBackToThePreferenceCenter() {
        val actions = ArrayList<Int>()
        val listener = object : FilterActionListener {
            override fun onActionPerformed(action: Int) {
                actions.add(action)
            }
        }
        openVendorList(listener).binding().content.backFromVendorList.performClick()
        openVendorList(listener).binding().content.vendorsConfirmChoicesBtn.performClick()
        assertEquals(listOf(3, 1), actions)
    }

    @Test
    fun theFiltersApplyButtonFallsBackToThePreferenceCenterTextAndColours() {
        val dir = Files.createTempDirectory("stub-data")
        File("stubs/data").listFiles()!!.forEach { it.copyTo(dir.resolve(it.name).toFile()) }
        val preferences = dir.resolve("preferences.json").toFile()
        preferences.writeText(JSONObject(preferences.readText()).apply { getJSONObject("pcUIData").remove("buttons") }.toString())
        server.stop()
        server = StubServer.start(0, dir)
        pointAt(serverUrl)
        start(sdk)

        val apply = openFilter(openVendorList()).applyButton
        assertEquals("Apply", apply.text.toString())
        assertEquals(Color.WHITE, apply.currentTextColor)
    }

    /** Opens the vendor list as the preference center's "view all vendors" link does. */
    private fun openVendorList(listener: FilterActionListener? = null): VendorListFragment {
        val list = VendorListFragment.newInstance(null, null)
        list.headlessSdk = sdk
        list.filterActionListener = listener
        list.arguments = bundleOf("IS_FILTERED_VENDOR_LIST" to false)
        MobileDataUtils.showFragment(activity, list, "OT_VENDOR_LIST")
        idle()
        return list
    }

    private fun openFilter(list: VendorListFragment): VendorFilterFragment {
        list.binding().content.filterVendors.performClick()
        idle()
        return activity.supportFragmentManager.findFragmentByTag("OT_VENDOR_FILTER") as VendorFilterFragment
    }

    private fun selectTab(list: VendorListFragment, type: String) {
        val tabs = list.binding().content.tabLayout
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == type }.select()
        idle()
    }

    private fun rows(list: VendorListFragment) = texts(list.binding().content.vendorsRecyclerView, R.id.vendor_name)

    private fun rowSwitch(list: VendorListFragment, index: Int): CompoundButton =
        list.binding().content.vendorsRecyclerView.getChildAt(index).findViewById(R.id.vendor_consent_switch)

    private fun texts(recycler: RecyclerView, id: Int): List<String> {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /** Runs what the main looper holds, waiting for the lists' background diffing. */
    private fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
