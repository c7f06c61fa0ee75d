package com.lansano.otpublishers.headless.cmp.ui.tv

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.PreferenceCenterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV banner's jobs, as a user reaches them with the remote, against the stub server's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvBannerJobsTest : TvScreenTestSupport() {

    @Test
    fun bannerShowsTheStoredTextsAndButtons() {
        val container = showTvUi()
        // showTvUi has already run pending transactions and idled the main looper, so the dialog
        // must be up without waiting.
        assertTrue(container.dialog!!.isShowing)
        val view = banner().requireView()
        assertEquals("We value your privacy", view.findViewById<TextView>(R.id.banner_title_tv).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.banner_desc_tv).text.startsWith("We and our partners store"))
        // the data asks for the bottom layout: the buttons sit in the bottom row, the vendor list link (position 1) last
        val row = view.findViewById<LinearLayout>(R.id.button_layout_bottom)
        assertEquals(View.VISIBLE, row.visibility)
        // Every child of the bottom row is cast to Button, so a child of another type fails with a
        // cast error rather than a list mismatch.
        val labels = (0 until row.childCount).map { (row.getChildAt(it) as Button).text.toString() }
        assertEquals(listOf("Accept All", "Reject All", "Manage Preferences", "List of IAB Vendors"), labels)
        // Focus starts on Accept All, so a viewer's first select accepts.
        assertTrue(view.findViewById<Button>(R.id.btn_accept_TV).hasFocus())
        // an IAB banner has no close control
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_close_frame).visibility)
    }

    @Test
    fun acceptAllAndRejectAllSaveConsentAndLogIt() {
        showTvUi()
        press(banner().btnAcceptTV)
        val accepted = consentLog("Banner - Allow All")
        assertEquals(1, accepted.getJSONObject("consent").getJSONObject("groupConsents").getInt("C0002"))
        assertEquals(1, sdk.getConsentStatusForGroupId("C0003"))
        assertTrue(events.any { it.eventType == 3 })
        // The second showTvUi below must find a new container under this tag, so the first one has
        // to be gone before it is shown again.
        waitFor("the consent UI closed") { activity.supportFragmentManager.findFragmentByTag("OT_TV_CONTAINER") == null }

        showTvUi()
        // the user has already answered the global opt-out prompt, so Reject All saves at once
        GlobalOptOutDSARManager.setShouldShowGlobalOptOutUi(app, false)
        press(banner().btnRejectTV)
        val rejected = consentLog("Banner - Reject All")
        assertEquals(0, rejected.getJSONObject("consent").getJSONObject("groupConsents").getInt("C0002"))
        assertEquals(0, sdk.getConsentStatusForGroupId("C0003"))
        // After Reject All, C0001 reads 2, not 0.
        assertEquals(2, sdk.getConsentStatusForGroupId("C0001"))
    }

    @Test
    fun closeAndContinueWithoutAcceptingKeepConsentAndLogTheInteraction() {
        // The stub data's IAB banner hides both close controls; the keys reach them as on a banner that shows them
        showTvUi()
        press(banner().bannerClose)
        consentLog("Banner - Close")
        assertTrue(events.any { it.eventType == 2 })
        // Close saves without granting anything, so C0002 stays at 0.
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"))

        showTvUi()
        press(banner().btnCloseText)
        consentLog("Banner - Continue Without Accepting")
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"))
    }

    @Test
    fun managePreferencesFetchesThePreferenceCenterDataAndOpensIt() {
        showTvUi()
        // as after a change of region: the preference-center data is gone and must be fetched again
        prefs().edit().remove("OT_CMP_PC_DATA").putBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", true).commit()
        press(banner().btnManagePrefTV)
        waitFor("the preference center opened") {
            container().childFragmentManager.fragments.any { it is PreferenceCenterFragment }
        }
        // The default of true means a missing flag fails here as well as a flag left set.
        assertFalse(prefs().getBoolean("OT_CMP_PC_DATA_FETCH_REQUIRED", true))
        assertTrue(prefs().getString("OT_CMP_PC_DATA", "")!!.contains("pcUIData"))
        assertEquals(1, container().currentStep)
        // single() also fails if opening the preference center reported type 5 more than once.
        val shown = events.single { it.eventType == 5 }
        assertEquals(210, shown.displayReason!!.responseCode)
    }

    @Test
    fun onlyTheSelectKeyActsOnAButton() {
        showTvUi()
        // LEFT and RIGHT on the focused button must neither accept nor close the dialog.
        press(banner().btnAcceptTV, android.view.KeyEvent.KEYCODE_DPAD_LEFT)
        press(banner().btnAcceptTV, android.view.KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(container().dialog!!.isShowing)
        assertTrue(events.none { it.eventType == 3 })
        // ENTER acts as select, just as the D-pad centre does.
        press(banner().btnAcceptTV, android.view.KeyEvent.KEYCODE_ENTER)
        consentLog("Banner - Allow All")
    }
}
