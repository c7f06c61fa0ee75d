/*
 * Tests the TV vendor list, opened in two ways: from the banner's vendor-list link inside the
 * container, and from the partners link of the Personalised Advertising purpose detail. Where the
 * list was opened from decides what its buttons do. From the container, Allow All goes through the
 * container, which saves on a background thread and removes the whole consent UI. From a purpose
 * detail, the list saves and closes itself. focusVendor moves focus to a row and returns the
 * details fragment it fills, and the consent-card, privacy-notice QR and accessibility tests act
 * on that fragment.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.QrCodeBottomSheet
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.VendorDetailsTvFragment
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.VendorListFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The TV vendor list, opened from the TV consent UI's banner and from a purpose's partners link, on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvVendorListJobsTest : TvScreenTestSupport() {

    @Test
    fun theLetterAndPurposeFiltersNarrowTheList() {
        val list = openFromContainer()
        // Both vendors appear when the list is opened from the banner.
        val rows = list.requireView().findViewById<RecyclerView>(R.id.tv_vl_list)
        assertEquals(listOf("Sample Ad Exchange", "Sample Measurement Co"), rows(rows))
        // only a row that holds focus shows the focus colour
        assertEquals(listOf(false), rowViews(rows).filterNot { it.hasFocus() }.map {
            (it.findViewById<View>(R.id.tv_grp_layout).background as? ColorDrawable)?.color == Color.parseColor("#1A73C8")
        }.distinct())
        // The G-L filter matches neither vendor, so the list empties; with S-Z both names come
        // back.
        click(list.requireView().findViewById(R.id.tv_vl_filter_g_l))
        assertEquals(emptyList<String>(), rows(rows))
        click(list.requireView().findViewById(R.id.tv_vl_filter_s_z))
        assertEquals(listOf("Sample Ad Exchange", "Sample Measurement Co"), rows(rows))

        // from a purpose's partners link: only the vendors of that purpose
        assertEquals(listOf("Sample Ad Exchange"), rows(openFromPurposeDetail().requireView().findViewById(R.id.tv_vl_list)))
    }

    @Test
    fun aVendorsConsentCardAndItsPrivacyNoticeQrCode() {
        val list = openFromContainer()
        val details = focusVendor(list, 1)
        assertEquals("Sample Measurement Co", details.vendorNameView.text.toString())
        // Selecting the card on vendor 2 sets its consentStatus in the IAB vendor list to 1.
        // Exactly one event of type 15 is raised, and it carries that vendor id.
        select(details.consentCard)
        assertEquals(1, sdk.getVendorListUI("iab")!!.getJSONObject("2").getInt("consentStatus"))
        assertEquals("2", events.single { it.eventType == 15 }.itemId)

        assertEquals("Privacy Notice", details.policyUrlView.text.toString())
        select(details.policyUrlView)
        // The QR sheet must open expanded, hold the vendor's policy URL and render a bitmap.
        val qr = details.childFragmentManager.findFragmentByTag("QRCode") as QrCodeBottomSheet
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, (qr.dialog as BottomSheetDialog).behavior.state)
        assertEquals("https://measure.example/privacy", qr.policyUrl)
        assertTrue(qr.requireView().findViewById<ImageView>(R.id.tv_qr_image).drawable is BitmapDrawable)
        click(qr.requireView().findViewById(R.id.tv_qr_close))
        assertFalse(qr.isAdded)
    }

    @Test
    fun theButtonsGoToTheContainerOrSaveConsentThemselves() {
        val fromContainer = openFromContainer()
        click(fromContainer.requireView().findViewById(R.id.tv_btn_vl_allow_all))
        // the container saves consent on a background thread and closes the consent UI
        waitFor("the consent log queued") { consentLogQueued() }
        assertEquals(listOf("VendorList - Allow All"), postedInteractions())
        // The container's fragment is gone, which shows the consent UI closed.
        assertNull(activity.supportFragmentManager.findFragmentByTag("OT_TV_CONTAINER"))
        // The status is read through a new SDK instance, so it comes from what was stored.
        assertEquals(1, OTPublishersHeadlessSDK(app).getConsentStatusForGroupId("C0002"))

        var list = openFromPurposeDetail()
        assertEquals("Allow All", list.requireView().findViewById<Button>(R.id.tv_btn_vl_allow_all).text.toString())
        // From the purpose detail, Allow All saves consent and closes the list itself.
        click(list.requireView().findViewById(R.id.tv_btn_vl_allow_all))
        assertFalse(list.isAdded)
        assertEquals(1, sdk.getConsentStatusForGroupId("C0003"))
        // The posted interactions build up across opens, so the second Allow All follows the
        // first.
        assertEquals(listOf("VendorList - Allow All", "VendorList - Allow All"), postedInteractions())

        list = openFromPurposeDetail()
        click(list.requireView().findViewById(R.id.tv_btn_vl_reject_all))
        assertEquals(0, sdk.getConsentStatusForGroupId("C0003"))
        assertEquals("VendorList - Reject All", postedInteractions().last())

        list = openFromPurposeDetail()
        // Confirm saves what the consent card staged: vendor 1 ends with consentStatus 1 in the
        // stored OT_CMP_ACTIVE_VL JSON.
        select(focusVendor(list, 0).consentCard)
        click(list.requireView().findViewById(R.id.tv_btn_vl_confirm))
        assertEquals("VendorList - Confirm", postedInteractions().last())
        assertEquals(1, JSONObject(prefs().getString("OT_CMP_ACTIVE_VL", "{}")!!).getJSONObject("1").getInt("consentStatus"))
    }

    @Test
    fun withAccessibilityOnUpFromTheConsentCardReachesThePrivacyNotice() {
        // With accessibility reported as on, a focus search upward from the consent card must land
        // on the privacy-notice text.
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val details = focusVendor(openFromContainer(), 1)
        details.consentCard.requestFocus()
        assertEquals(R.id.vendors_privacy_notice_tv, details.consentCard.focusSearch(View.FOCUS_UP)?.id)
    }

    @Test
    fun closeDismissesTheListAndTellsTheContainer() {
        val fromContainer = openFromContainer()
        // The back button of a list opened from the container removes only the list.
        click(fromContainer.requireView().findViewById(R.id.tv_vl_back))
        assertFalse(fromContainer.isAdded)
        // back on the banner, which stays shown
        assertTrue(events.any { it.eventType == 13 })
        assertTrue(banner().isAdded)

        val fromDetail = openFromPurposeDetail()
        // A list opened from the purpose detail is closed by a back key-up sent to its dialog.
        fromDetail.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertFalse(fromDetail.isAdded)
    }

    /** Shows the TV consent UI as an app does, and selects the banner's vendor-list link. */
    private fun openFromContainer(): VendorListFragment {
        val container = showTvUi()
        // The banner's vendor-list link opens the list as a child of the container.
        select(banner().requireView().findViewById(R.id.btn_VL_link_TV))
        return container.childFragmentManager.findFragmentByTag("OT_VENDOR_LIST") as VendorListFragment
    }

    /** Opens the vendor list through the partners link of the "Personalised Advertising" purpose detail. */
    private fun openFromPurposeDetail(): VendorListFragment {
        val detail = openPurposeDetail("Personalised Advertising")
        // From here the list is a child of the detail, found under the same tag.
        select(detail.partnersButton!!)
        return detail.childFragmentManager.findFragmentByTag("OT_VENDOR_LIST") as VendorListFragment
    }

    /** Moves focus to the vendor row [index], which shows that vendor's details. */
    private fun focusVendor(list: VendorListFragment, index: Int): VendorDetailsTvFragment {
        // rowViews lays the list out first, so the row at index exists before focus moves to it.
        val row: View = rowViews(list.requireView().findViewById(R.id.tv_vl_list))[index]
        row.requestFocus()
        idle()
        // The details fragment is looked up by its container id, because focus alone fills it.
        return list.childFragmentManager.findFragmentById(R.id.tv_vl_details) as VendorDetailsTvFragment
    }
}
