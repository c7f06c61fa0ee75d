package com.lansano.otpublishers.headless.cmp.ui.tv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.OTBannerTVFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.PreferenceCenterFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.TvPurposeDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV preference center's jobs, opened from the banner as a user does, against the stub server's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPreferenceCenterJobsTest : TvScreenTestSupport() {

    @Test
    fun theGroupListShowsTheGroupsAndOpensAGroupsDetail() {
        val pc = openPreferenceCenter()
        val list = pc.requireView().findViewById<RecyclerView>(R.id.ot_tv_pc_group_list)
        assertEquals(listOf("Strictly Necessary", "Performance", "Personalised Advertising"), rows(list))

        // focusing a row shows its description beside the list
        list.getChildAt(1).requestFocus()
        idle()
        assertEquals("Helps us measure and improve the app.",
            pc.requireView().findViewById<TextView>(R.id.ot_tv_pc_group_desc).text.toString())
        // only the focused row shows the focus colour
        assertEquals(listOf(false, true, false), (0..2).map {
            (list.getChildAt(it).findViewById<View>(R.id.tv_grp_layout).background as ColorDrawable).color == Color.parseColor("#1A73C8")
        })

        // select on a row opens its purpose detail; the preference center stays
        press(list.getChildAt(1))
        val detail = pc.childFragmentManager.findFragmentByTag("OT_PURPOSE_DETAIL") as TvPurposeDetailFragment
        // The detail is built for C0002, the group behind the Performance row.
        assertEquals("C0002", detail.groupData!!.getString("groupId"))
        // The step stays 1, because the detail opens inside the preference center, not as a new
        // container step.
        assertEquals(1, container().currentStep)
        assertTrue(container().dialog!!.isShowing)
    }

    @Test
    fun downFromTheButtonsOpensNoDetail() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // as on a TV: the buttons take focus
        val pc = openPreferenceCenter()
        val confirm = pc.requireView().findViewById<Button>(R.id.tv_btn_pc_confirm)
        press(confirm, KeyEvent.KEYCODE_DPAD_DOWN)
        // no view takes DOWN there: focus moves to what a focus search finds below, if anything
        confirm.focusSearch(View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
        idle()
        // With no detail fragment, focus leaving the buttons downward selected no group.
        assertNull(pc.childFragmentManager.findFragmentByTag("OT_PURPOSE_DETAIL"))
    }

    /** The preference center, the user having already answered the global opt-out prompt (saves that enable C0003 ask it again). */
    private fun openAnswered(): PreferenceCenterFragment {
        GlobalOptOutDSARManager.setShouldShowGlobalOptOutUi(app, false)
        return openPreferenceCenter()
    }

    @Test
    fun confirmAllowAllAndRejectAllSaveConsentAndLogIt() {
        val pc = openAnswered()
        val confirm = pc.requireView().findViewById<Button>(R.id.tv_btn_pc_confirm)
        assertEquals("Confirm My Choices", confirm.text.toString())
        // C0002 is granted before Confirm, so the log can show it at 1 while C0003 stays 0.
        sdk.updatePurposeConsent("C0002", true)
        confirm.performClick()
        val confirmed = consentLog("Preference Center - Confirm")
        assertEquals(1, confirmed.getJSONObject("consent").getJSONObject("groupConsents").getInt("C0002"))
        assertEquals(0, sdk.getConsentStatusForGroupId("C0003"))
        assertTrue(events.any { it.eventType == 10 })

        // A new preference center is opened for each save, so each button is pressed on a fresh
        // screen.
        openAnswered().requireView().findViewById<Button>(R.id.tv_btn_pc_accept).performClick()
        consentLog("Preference Center - Allow All")
        assertEquals(1, sdk.getConsentStatusForGroupId("C0003"))

        openAnswered().requireView().findViewById<Button>(R.id.tv_btn_pc_reject).performClick()
        consentLog("Preference Center - Reject All")
        assertEquals(0, sdk.getConsentStatusForGroupId("C0003"))
        // Reject All also clears C0002, which Confirm granted above.
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"))
    }

    @Test
    fun backFromThePreferenceCenterReturnsToTheBanner() {
        val pc = openPreferenceCenter()
        pc.requireView().findViewById<android.view.View>(R.id.ot_pc_tv_back).performClick()
        idle()
        assertTrue(container().dialog!!.isShowing)
        // Back returns the container to step 0, the banner's step.
        assertEquals(0, container().currentStep)
        // single() shows the preference center was removed, not just hidden behind the banner.
        assertTrue(container().childFragmentManager.fragments.single() is OTBannerTVFragment)
        assertTrue(events.any { it.eventType == 6 })
        // the banner's new view is the one its focus moves in
        assertTrue(banner().focusableViews.all { it.isAttachedToWindow })
    }
}
