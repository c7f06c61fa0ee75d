/*
 * Tests the TV SDK list, opened from the SDK link of the Analytics subgroup in the Performance
 * purpose detail. openSdkList reuses one detail across calls while that detail is still added.
 * Before each SDK-link press it advances the main looper by one second. The tests cover the letter
 * filters, staging one SDK's consent in the list's consent fragment and saving it with Confirm,
 * Allow All and Reject All over every SDK, and both ways of closing back to the detail.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv

import android.os.Looper
import android.view.KeyEvent
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.ConsentCheckFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.SdkListFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.TvPurposeDetailFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The TV SDK list, opened from the SDK link of the "Analytics" subgroup's purpose detail, on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSdkListJobsTest : TvScreenTestSupport() {

    /**
     * Kept between openSdkList calls, so later lists open from the same detail; the close test
     * checks that this detail is still added.
     */
    private lateinit var detail: TvPurposeDetailFragment

    @Test
    fun theLetterFiltersNarrowTheList() {
        val list = openSdkList()
        val rows = list.requireView().findViewById<RecyclerView>(R.id.tv_sdk_list_rv)
        assertEquals(listOf("Performance Monitor", "Usage Analytics"), rows(rows))
        // The letter filters toggle. M-R alone keeps Performance Monitor, adding S-Z brings Usage
        // Analytics back, and pressing M-R again removes it, leaving S-Z only.
        click(list.filterAlphabetMR!!)
        assertEquals(listOf("Performance Monitor"), rows(rows))
        click(list.filterAlphabetSZ!!)
        assertEquals(listOf("Performance Monitor", "Usage Analytics"), rows(rows))
        click(list.filterAlphabetMR!!)
        assertEquals(listOf("Usage Analytics"), rows(rows))
    }

    @Test
    fun anSdksConsentIsStagedAndConfirmSavesIt() {
        // SDK-level opt-out has to be switched on for a focused row to show its consent check
        // fragment.
        serveChangedPreferences { it.getJSONObject("pcUIData").getJSONObject("general").put("sdkLevelOptOutShow", true) }
        val list = openSdkList()
        // Focusing the row at index 1 fills the details pane; the checks that follow read S2.
        rowViews(list.requireView().findViewById(R.id.tv_sdk_list_rv))[1].requestFocus()
        idle()
        val consent = list.childFragmentManager.findFragmentById(R.id.tv_sdk_list_details) as ConsentCheckFragment
        assertFalse(consent.onCheckBox.isChecked)
        click(consent.onCheckBox)
        // The click only stages the value locally. The posted log shows only the Confirm that
        // follows.
        assertEquals(1, sdk.getSDKConsentLocal("S2"))
        assertTrue(consent.onCheckBox.isChecked && !consent.offCheckBox.isChecked)

        click(list.requireView().findViewById(R.id.tv_btn_sdk_confirm))
        assertFalse(list.isAdded)
        assertEquals(listOf("SDKList - Confirm"), postedInteractions())
        val sdks = JSONObject(server.posted("save-log-consent")[0]).getJSONObject("consent").getJSONObject("sdkConsents")
        assertEquals(1, sdks.getInt("S2"))
        // S3 was never touched and is saved as 0.
        assertEquals(0, sdks.getInt("S3"))
    }

    @Test
    fun allowAllAndRejectAllSaveEverySdksConsent() {
        // Allow All closes the list, so Reject All needs the list opened again; the posted
        // interactions build up across both.
        click(openSdkList().requireView().findViewById(R.id.tv_btn_sdk_allow_all))
        assertEquals(1, sdk.getSDKConsentLocal("S3"))
        assertEquals(listOf("SDKList - Allow All"), postedInteractions())
        click(openSdkList().requireView().findViewById(R.id.tv_btn_sdk_reject_all))
        assertEquals(0, sdk.getSDKConsentLocal("S3"))
        assertEquals(listOf("SDKList - Allow All", "SDKList - Reject All"), postedInteractions())
    }

    @Test
    fun closeAndBackReturnToThePurposeDetail() {
        var list = openSdkList()
        click(list.requireView().findViewById(R.id.tv_sdk_list_close))
        assertFalse(list.isAdded)
        assertTrue(detail.isAdded)

        list = openSdkList()
        // Back is sent as a key-up to the list's dialog window, not to a view.
        list.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertFalse(list.isAdded)
        assertTrue(detail.isAdded)
    }

    /** Performance's purpose detail, its "Analytics" subgroup, then that subgroup's SDK link. */
    private fun openSdkList(): SdkListFragment {
        // The detail and its subgroup are opened again only when the detail is missing or no
        // longer added.
        if (!::detail.isInitialized || !detail.isAdded) {
            detail = openPurposeDetail("Performance")
            click(rowViews(detail.requireView().findViewById(R.id.tv_subgroup_list))[0])
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the detail's guard against double launches
        select(detail.sdkButton!!)
        return detail.childFragmentManager.findFragmentByTag("OT_SDK_LIST") as SdkListFragment
    }
}
