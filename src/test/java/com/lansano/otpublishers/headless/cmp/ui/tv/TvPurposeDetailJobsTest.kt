/*
 * Exercises the TV purpose detail of a preference-center group. Each test opens it through
 * openPurposeDetail, which goes through the banner, Manage Preferences and the named group row.
 * The on and off cards are selected with the remote's centre key, and the result is read back from
 * the SDK's local consent values and the detail's checkboxes. The subgroup list, the partners,
 * policy and SDK links, and the back button are checked the same way. One test first serves
 * preferences with a single-toggle text, so the cards act on both consent and legitimate interest.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv

import android.view.KeyEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.PolicyDetailFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.SdkListFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.VendorListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV purpose detail, opened from the group list of the TV preference center (banner, Manage Preferences), on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPurposeDetailJobsTest : TvScreenTestSupport() {

    @Test
    fun theOnAndOffCardsSetTheGroupsConsent() {
        // Performance is group C0002. After each card, the local value and the matching checkbox
        // must agree, and the off card must also clear the on box.
        val detail = openPurposeDetail("Performance")
        assertEquals("Performance", detail.categoryTitle!!.text.toString())
        select(detail.cardOn!!)
        assertEquals(1, sdk.getPurposeConsentLocal("C0002"))
        assertTrue(detail.consentOnCheckBox!!.isChecked)
        select(detail.cardOff!!)
        assertEquals(0, sdk.getPurposeConsentLocal("C0002"))
        assertTrue(detail.consentOffCheckBox!!.isChecked)
        assertFalse(detail.consentOnCheckBox!!.isChecked)
    }

    @Test
    fun withASingleToggleTheCardsToggleConsentAndLegitimateInterest() {
        // serveChangedPreferences starts a new SDK instance on the changed data, so the detail
        // opened next reads the single-toggle text from the purpose tree styling.
        serveChangedPreferences {
            it.getJSONObject("pcUIData").getJSONObject("purposeTree").getJSONObject("styling")
                .getJSONObject("itemDetailsConsentCheckboxInfo").put("singleToggleText", "Consent")
        }
        val detail = openPurposeDetail("Personalised Advertising")
        assertTrue(detail.legIntCheckBox!!.isChecked)
        assertEquals(0, detail.toggleState) // showing the stored legitimate interest changes nothing
        // With the single toggle, the off card clears C0003's legitimate interest. The on card
        // toggles consent rather than setting it: the first select grants it, the second withdraws
        // it.
        select(detail.cardOff!!)
        assertEquals(0, sdk.getPurposeLegitInterestLocal("C0003"))
        select(detail.cardOn!!)
        assertEquals(1, sdk.getPurposeConsentLocal("C0003"))
        assertTrue(detail.consentCheckBox!!.isChecked)
        select(detail.cardOn!!)
        assertEquals(0, sdk.getPurposeConsentLocal("C0003"))
    }

    @Test
    fun aSubgroupRowShowsTheSubgroup() {
        val detail = openPurposeDetail("Performance")
        val subgroups = detail.requireView().findViewById<RecyclerView>(R.id.tv_subgroup_list)
        assertEquals(listOf("Analytics"), rows(subgroups))
        click(rowViews(subgroups)[0])
        // The subgroup opens in the same detail fragment, so only its title and links change.
        assertEquals("Analytics", detail.categoryTitle!!.text.toString())
        // the subgroup's own SDKs are now linked
        select(detail.sdkButton!!)
        val sdkList = detail.childFragmentManager.findFragmentByTag("OT_SDK_LIST") as SdkListFragment
        // The SDK list is scoped to the subgroup's id alone, not the parent group's.
        assertEquals(listOf("C0005"), sdkList.groupIds)
    }

    @Test
    fun oneSelectOnOnGivesAnOffSubgroupConsent() {
        val detail = openPurposeDetail("Performance")
        select(detail.cardOn!!) // the parent on, its subgroup Analytics still off
        click(rowViews(detail.requireView().findViewById(R.id.tv_subgroup_list))[0])
        // This second select acts on the subgroup, which started off, so it turns C0005 on.
        select(detail.cardOn!!)
        assertEquals(1, sdk.getPurposeConsentLocal("C0005"))
    }

    @Test
    fun thePartnersPolicyAndSdkLinksOpenTheirScreens() {
        val detail = openPurposeDetail("Personalised Advertising")
        assertEquals("List of Partners", detail.partnersButton!!.text.toString())
        select(detail.partnersButton!!)
        val vendors = detail.childFragmentManager.findFragmentByTag("OT_VENDOR_LIST") as VendorListFragment
        assertEquals(listOf("Sample Ad Exchange"), rows(vendors.requireView().findViewById(R.id.tv_vl_list)))

        select(detail.policyButton!!)
        val policy = detail.childFragmentManager.findFragmentByTag("right_docked_dialog") as PolicyDetailFragment
        assertEquals(
            "A shop shows you ads for items like those you looked at before.",
            policy.requireView().findViewById<TextView>(R.id.tv_policy_text).text.toString()
        )
        select(detail.policyButton!!) // already shown: not opened twice
        // Counting PolicyDetailFragment instances shows the second select opened no second copy.
        assertEquals(1, detail.childFragmentManager.fragments.count { it is PolicyDetailFragment })
        click(policy.requireView().findViewById(R.id.tv_policy_back))
        assertFalse(policy.isAdded)

        // A fresh TV UI is opened to check the SDK link of a group with its own SDKs.
        val necessary = openPurposeDetail("Strictly Necessary")
        select(necessary.sdkButton!!)
        val sdkList = necessary.childFragmentManager.findFragmentByTag("OT_SDK_LIST") as SdkListFragment
        assertEquals(listOf("Crash Reporter"), rows(sdkList.requireView().findViewById(R.id.tv_sdk_list_rv)))
    }

    @Test
    fun backClosesTheDetail() {
        var detail = openPurposeDetail("Performance")
        // Both ways out are covered: a click on the back button, then the back key on it.
        click(detail.backButton!!)
        assertFalse(detail.isAdded)

        detail = openPurposeDetail("Performance")
        press(detail.backButton!!, KeyEvent.KEYCODE_BACK)
        assertFalse(detail.isAdded)
    }
}
