/*
 * Drives the TV global opt-out dialog from the banner's Reject All. The test shows the TV consent
 * UI, presses Reject All with the remote's centre key, finds the dialog by its fragment tag and
 * checks its labels. Each refused email must keep the dialog showing, show the error text and post
 * nothing. A valid address padded with spaces must post one DSAR request, trimmed and naming
 * C0003. After that the Reject All save is logged and C0003 ends at 0.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutTVDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV global opt-out dialog, shown by the banner's Reject All while the opt-out prompt is due. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvGlobalOptOutDialogTest : TvScreenTestSupport() {

    @Test
    fun refusesAnEmptyOrInvalidEmailAndPostsTheRequestForAValidOne() {
        showTvUi()
        press(banner().btnRejectTV)
        val dialog = activity.supportFragmentManager.findFragmentByTag("OTGlobalOptOutTVDialog") as GlobalOptOutTVDialog
        val view = dialog.requireView()
        assertEquals("Personalised Advertising", view.findViewById<TextView>(R.id.ot_optout_title).text.toString())
        assertEquals("Submit", view.findViewById<Button>(R.id.ot_optout_submit_btn).text.toString())
        assertEquals("Cancel", view.findViewById<Button>(R.id.ot_optout_cancel_btn).text.toString())
        val email = view.findViewById<EditText>(R.id.ot_optout_email_input)
        val error = view.findViewById<TextView>(R.id.ot_optout_error_message)
        val submit = view.findViewById<Button>(R.id.ot_optout_submit_btn)

        // Empty, blank and malformed input are each tried in turn, with the checks run after every
        // submit. An input that got through would fail on its own pass.
        for (refused in listOf("", "   ", "not-an-email")) {
            email.setText(refused)
            submit.performClick()
            idle()
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals("Please enter a valid email address.", error.text.toString())
            assertTrue(dialog.dialog!!.isShowing)
        }
        // This is checked once, after all three refusals, so any DSAR post from any of them fails
        // the test.
        assertTrue(server.posted("dsar").isEmpty())

        // The spaces around the address are there on purpose: the request assertion below expects
        // the email without them.
        email.setText(" user@example.com ")
        submit.performClick()
        idle()
        // The post can land after idle() returns, so the test polls the stub server rather than
        // reading it at once.
        waitFor("the DSAR request was posted") { server.posted("dsar").isNotEmpty() }
        val request = JSONObject(server.posted("dsar").single())
        assertEquals("user@example.com", request.getString("email"))
        assertEquals("C0003", request.getJSONArray("purposeIds").getString(0))
        // then the Reject All goes on as before the dialog
        consentLog("Banner - Reject All")
        assertEquals(0, sdk.getConsentStatusForGroupId("C0003"))
    }
}
