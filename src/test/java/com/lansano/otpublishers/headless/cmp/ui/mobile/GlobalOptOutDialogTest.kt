/*
 * Drives the preference center inside a Robolectric host activity and checks the global opt-out
 * email dialog it opens. The @Before method opens the center, and each test reaches the dialog
 * either through openFromRejectAll or through the linked category's switch. The dialog is then
 * worked only through submit, which types an address, clicks Submit and drains the main looper.
 * Results are read from the bodies the stub server recorded, from GlobalOptOutDSARManager's saved
 * state and from the logged interaction types. Sending the request and saving consent finish after
 * the click, so tests either wait for them or sleep before checking that nothing was sent.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.HostActivity
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.PreferenceCenterFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The global opt-out email dialog as the preference center shows it, with a category linked to the global opt-out
 * (stub banner data: C0003) and no opt-out request sent yet: on Reject All, and when the linked category is switched off.
 */
@RunWith(RobolectricTestRunner::class)
class GlobalOptOutDialogTest : SdkTestSupport() {

    private lateinit var sdk: OTPublishersHeadlessSDK
    private lateinit var activity: HostActivity
    private lateinit var pc: PreferenceCenterFragment
    /**
     * Set only by openFromRejectAll or by the linked-switch test. view, text and submit all read
     * through it, so calling them before either throws an uninitialized-property error.
     */
    private lateinit var dialog: DialogFragment

    @Before
    fun openThePreferenceCenter() {
        // Runs before each test, so every test starts with a fresh SDK instance and a preference
        // center already on screen under the tag OT_PC.
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        sdk.showPreferenceCenterUI(activity)
        // Draining the main looper runs the posted work, including the fragment transaction,
        // before the lookup by tag.
        idle()
        pc = activity.supportFragmentManager.findFragmentByTag("OT_PC") as PreferenceCenterFragment
    }

    @Test
    fun refusesAnEmptyOrInvalidEmail() {
        openFromRejectAll()
        assertEquals("Personalised Advertising", text(R.id.ot_optout_title))
        assertEquals("Enter your email address to opt out of the sale or sharing of your data.", text(R.id.ot_optout_description))
        assertEquals(listOf("Cancel", "Submit"), listOf(text(R.id.ot_optout_cancel_btn), text(R.id.ot_optout_submit_btn)))
        // Blank, whitespace-only and malformed input must each keep the same dialog added with its
        // error shown.
        for (email in listOf("", "   ", "not-an-email")) {
            submit(email)
            assertEquals(View.VISIBLE, view(R.id.ot_optout_error_message).visibility)
            assertEquals("Please enter a valid email address.", text(R.id.ot_optout_error_message))
            assertTrue(dialog.isAdded)
        }
        // The half-second pause gives any request a submit might have started time to reach the
        // stub server before the empty checks.
        Thread.sleep(500)
        assertTrue(server.posted("dsar").isEmpty())
        assertTrue(server.posted("save-log-consent").isEmpty())
    }

    @Test
    fun aValidEmailPostsTheOptOutRequestThenSavesConsent() {
        openFromRejectAll()
        // The spaces around the address check that the request carries it trimmed, as the email
        // assertion below shows.
        submit(" user@example.com ")
        // A valid address closes the dialog and the preference center at once, while the request
        // and the consent save finish afterwards, hence the waitFor.
        assertFalse(dialog.isAdded)
        assertFalse(pc.isAdded)
        waitFor("consent saved") { consentLogQueued() }

        val request = JSONObject(server.posted("dsar").single())
        assertEquals("user@example.com", request.getString("email"))
        // Only C0003, the category linked to the global opt-out in the stub data, is listed in
        // purposeIds.
        assertEquals(JSONArray(listOf("C0003")).toString(), request.getJSONArray("purposeIds").toString())
        assertEquals("Preference Center - Reject All", request.getString("deferredConsentInteractionType"))
        assertNotNull(GlobalOptOutDSARManager.getSavedDsarResponse(app))
        assertTrue(GlobalOptOutDSARManager.isDsarSuccessful(listOf("C0003")))

        // Exactly one consent log follows the request, and it is for Reject All.
        assertEquals(listOf("Preference Center - Reject All"), postedInteractions())

        // With the opt-out sent, a later Confirm (the linked category still off) saves without asking again
        sdk.showPreferenceCenterUI(activity)
        idle()
        pc = activity.supportFragmentManager.findFragmentByTag("OT_PC") as PreferenceCenterFragment
        pc.requireView().findViewById<View>(R.id.btn_confirm_choices).performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("OTGlobalOptOutDialog"))
        assertEquals("Preference Center - Confirm", postedInteractions().last())
    }

    @Test
    fun aRequestTheServerRefusesStaysPendingAndConsentIsStillSaved() {
        // The stub server answers the dsar post with HTTP 500, so the request fails while consent
        // is still saved.
        server.failWith("dsar", 500)
        openFromRejectAll()
        submit("user@example.com")
        waitFor("consent saved") { consentLogQueued() }

        assertEquals(1, server.posted("dsar").size)
        // A refused request leaves no saved response, and the manager reports C0003 as pending
        // rather than successful.
        assertNull(GlobalOptOutDSARManager.getSavedDsarResponse(app))
        assertTrue(GlobalOptOutDSARManager.isDsarPending(listOf("C0003")))
        assertEquals(listOf("Preference Center - Reject All"), postedInteractions())
    }

    @Test
    fun switchingALinkedCategoryOffOffersTheDialogAndSendsOnlyTheRequest() {
        val linked = pc.requireView().findViewById<RecyclerView>(R.id.ot_pc_global_optout_linked_category_list)
        // Under Robolectric a RecyclerView has no child rows until it is measured and laid out.
        // measure(0, 0) passes UNSPECIFIED specs.
        linked.measure(0, 0)
        linked.layout(0, 0, 1000, 1000)
        val switch = linked.getChildAt(0).findViewById<View>(R.id.ot_pc_purpose_consent_switch)
        // By the test's name, the dialog belongs to switching the category off. The first click
        // here opens no dialog, and only the second does.
        switch.performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("OTGlobalOptOutDialog"))
        switch.performClick()
        idle()
        dialog = activity.supportFragmentManager.findFragmentByTag("OTGlobalOptOutDialog") as DialogFragment

        submit("user@example.com")
        // With no consent save to wait on, the test waits for the saved DSAR response instead.
        waitFor("the opt-out request answered") { GlobalOptOutDSARManager.getSavedDsarResponse(app) != null }
        val request = JSONObject(server.posted("dsar").single())
        assertEquals("C0003", request.getJSONArray("purposeIds").getString(0))
        // A request sent from the switch carries no deferredConsentInteractionType, unlike the
        // Reject All path.
        assertFalse(request.has("deferredConsentInteractionType"))
        // The preference center stays open and no consent log is posted, because only the request
        // is sent.
        assertTrue(pc.isAdded)
        assertTrue(server.posted("save-log-consent").isEmpty())
    }

    /**
     * Clicks Reject All and picks up the dialog it opens. The cast throws if no dialog was added
     * under that tag.
     */
    private fun openFromRejectAll() {
        pc.requireView().findViewById<View>(R.id.btn_reject_PC).performClick()
        idle()
        dialog = activity.supportFragmentManager.findFragmentByTag("OTGlobalOptOutDialog") as DialogFragment
    }

    /**
     * Runs every task queued on Robolectric's paused main looper, so the work a click posts and
     * any fragment transactions finish before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun view(id: Int): View = dialog.requireView().findViewById(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * Types the address exactly as given, so any trimming must be done by the dialog. Then it
     * clicks Submit and drains the looper.
     */
    private fun submit(email: String) {
        (view(R.id.ot_optout_email_input) as EditText).setText(email)
        (view(R.id.ot_optout_submit_btn) as Button).performClick()
        idle()
    }
}
