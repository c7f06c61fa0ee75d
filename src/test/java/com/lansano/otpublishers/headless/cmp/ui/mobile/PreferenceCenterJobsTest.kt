/*
 * Checks the phone preference center's user-facing jobs: what it lists, the ways its buttons save
 * consent, discarding on close or back, footer placement, callback delivery across a rotation, and
 * its links. Most tests call open, which builds a fresh SDK and host activity, then reopen, which
 * shows the center and refreshes pc. view, text, click and toggle all read through pc, so pc must
 * be looked up again after any recreation. Staged consent is told apart from saved consent by
 * comparing getPurposeConsentLocal with getConsentStatusForGroupId and with the consent logs the
 * stub server received.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.HostActivity
import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.PreferenceCenterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone preference center as an app shows it (OTPublishersHeadlessSDK.showPreferenceCenterUI), on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
class PreferenceCenterJobsTest : SdkTestSupport() {

    private lateinit var sdk: OTPublishersHeadlessSDK
    private lateinit var activity: HostActivity
    /**
     * Replaced by reopen and after recreation. Every view helper below reads through it.
     */
    private lateinit var pc: PreferenceCenterFragment

    @Test
    fun showsTheGroupsFromTheData() {
        open()
        assertEquals("Privacy Preference Center", text(R.id.main_text))
        assertEquals(listOf("Strictly Necessary", "Performance"), names(R.id.preferences_list))
        assertEquals("Opt out of personalised advertising", text(R.id.ot_pc_global_optout_section_header))
        assertEquals(listOf("Personalised Advertising"), names(R.id.ot_pc_global_optout_linked_category_list))
        assertEquals(listOf("Allow All", "Reject All", "Confirm My Choices"),
            listOf(R.id.btn_allow_all, R.id.btn_reject_PC, R.id.btn_confirm_choices).map { text(it) })
    }

    @Test
    fun allowAllSavesConsent() {
        open()
        click(R.id.btn_allow_all)
        assertEquals(listOf("Preference Center - Allow All"), postedInteractions())
        // Allow All saves 1 both for the plain group and for the opt-out-linked one.
        assertEquals(1, sdk.getConsentStatusForGroupId("C0002"))
        assertEquals(1, sdk.getConsentStatusForGroupId("C0003"))
        assertFalse(pc.isAdded)
    }

    @Test
    fun aToggleChangesTheLocalConsentOnlyAndConfirmSavesIt() {
        open()
        // Switching row 1, Performance, stages consent only locally. The local value of C0005
        // changes along with C0002's.
        toggle(R.id.preferences_list, 1)
        assertEquals(1, sdk.getPurposeConsentLocal("C0002"))
        assertEquals(1, sdk.getPurposeConsentLocal("C0005"))
        // The saved status stays 0 and no consent log is posted until Confirm.
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"))
        assertTrue(server.posted("save-log-consent").isEmpty())
        // Switches the linked category on as well, so that Confirm saves C0003 as 1 along with
        // C0002.
        toggle(R.id.ot_pc_global_optout_linked_category_list, 0)
        click(R.id.btn_confirm_choices)
        assertEquals(listOf("Preference Center - Confirm"), postedInteractions())
        assertEquals(1, sdk.getConsentStatusForGroupId("C0002"))
        assertEquals(1, sdk.getConsentStatusForGroupId("C0003"))
        assertFalse(pc.isAdded)
    }

    @Test
    fun rejectAllSavesConsentWhenTheOptOutDialogIsCancelled() {
        open()
        toggle(R.id.preferences_list, 1)
        // With no opt-out request sent yet, Reject All opens the global opt-out dialog before
        // anything is saved.
        click(R.id.btn_reject_PC)
        val dialog = activity.supportFragmentManager.findFragmentByTag("OTGlobalOptOutDialog")!!
        // Cancelling the dialog still completes Reject All. It logs the interaction and saves
        // C0002 as 0, overriding the staged toggle.
        dialog.requireView().findViewById<Button>(R.id.ot_optout_cancel_btn).performClick()
        assertEquals(listOf("Preference Center - Reject All"), postedInteractions())
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"))
        assertFalse(pc.isAdded)
    }

    @Test
    fun closeAndBackDiscardUnsavedChanges() {
        open()
        toggle(R.id.preferences_list, 1)
        // Close drops the staged toggle, so the local consent of C0002 goes back to 0.
        click(R.id.close_pc)
        assertFalse(pc.isAdded)
        assertEquals(0, sdk.getPurposeConsentLocal("C0002"))

        reopen()
        toggle(R.id.preferences_list, 1)
        // A back key-up sent to the preference center's dialog must discard the staged change just
        // as the close button does.
        pc.requireDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertFalse(pc.isAdded)
        assertEquals(0, sdk.getPurposeConsentLocal("C0002"))
        // Neither path posts a consent log.
        assertTrue(server.posted("save-log-consent").isEmpty())
    }

    @Test
    fun aButtonPlacedAtTenShowsInTheFooter() {
        // In the served data, Allow All and Reject All take positions 1 and 2 and Confirm takes
        // 10. Position 10 places Confirm in footerLayout and makes the footer visible.
        serveChangedData("preferences") {
            val buttons = it.getJSONObject("pcUIData").getJSONObject("buttons")
            listOf("acceptAll" to 1, "rejectAll" to 2, "savePreferencesButton" to 10).forEach { (name, position) ->
                buttons.getJSONObject(name).put("position", position)
            }
        }
        open()
        assertEquals(pc.footerLayout, view(R.id.btn_confirm_choices).parent)
        assertEquals(View.VISIBLE, pc.footerLayout.visibility)
    }

    @Test
    fun theAppsEventsStillArriveAfterARotation() {
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        // The controller is kept so the activity can be recreated, as on a rotation.
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        activity = controller.get()
        reopen()
        val events = mutableListOf<Int>()
        // Replaces the fragment's callback with one that records every event type it receives.
        pc.eventManager = object : EventCallback() {
            override fun onEvent(event: ConsentEvent) { events.add(event.eventType) }
        }
        // recreate destroys and rebuilds the activity. The restored fragment must then be fetched
        // from the new activity's fragment manager.
        controller.recreate()
        idle()
        activity = controller.get()
        pc = activity.supportFragmentManager.findFragmentByTag("OT_PC") as PreferenceCenterFragment
        click(R.id.close_pc)
        // Event type 6 must still reach the callback that was set before the recreation.
        assertTrue(events.contains(6))
    }

    @Test
    fun policyLinkOpensThePolicyAndTheDataSubjectIdIsCopied() {
        // The identifier passed to syncParams is the one later shown as the data subject ID.
        open(syncParams("user@example.com", null))
        click(R.id.cookie_policy_link)
        // Robolectric records the started intent instead of opening it, so its action and URL can
        // be checked.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://app.example/privacy", opened.dataString)

        assertEquals("user@example.com", text(R.id.dsid))
        click(R.id.text_copy)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Clicking copy puts the shown ID into the system clipboard as the first clip item.
        assertEquals("user@example.com", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    private fun open(params: OTSdkParams? = null) {
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk, params)
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        reopen()
    }

    private fun reopen() {
        sdk.showPreferenceCenterUI(activity)
        idle()
        pc = activity.supportFragmentManager.findFragmentByTag("OT_PC") as PreferenceCenterFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun view(id: Int): View = pc.requireView().findViewById(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun click(id: Int) {
        view(id).performClick()
        idle()
    }

    /**
     * Zero specs are UNSPECIFIED. Laying the list out at 1000 by 5000 then makes it create views
     * for its rows.
     */
    private fun list(id: Int) = (view(id) as RecyclerView).also { it.measure(0, 0); it.layout(0, 0, 1000, 5000) }

    private fun names(id: Int): List<String> {
        val list = list(id)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.ot_pc_purpose_name).text.toString() }
    }

    /**
     * row is the 0-based child index after layout. The looper is drained so the switch's effects
     * have run before returning.
     */
    private fun toggle(listId: Int, row: Int) {
        list(listId).getChildAt(row).findViewById<View>(R.id.ot_pc_purpose_consent_switch).performClick()
        idle()
    }
}
