/*
 * Opens the preference center in a Robolectric host activity and collects the illustrations link
 * of every purpose row in both of its lists. It checks that only one link is visible and follows
 * it to the illustration details screen. There it checks the group name and the single
 * illustration text, then that the back control removes the fragment. Each RecyclerView is
 * measured and laid out by hand so that it creates its row views, and the main looper is drained
 * after each click so fragment transactions have run before the lookups by tag.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.HostActivity
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.IabIllustrationDetailsFragment
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.PreferenceCenterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The IAB illustrations of a group, opened over the preference center with its data, as it would open them, on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
class IllustrationsJobTest : SdkTestSupport() {

    @Test
    fun listsTheGroupsIllustrationsAndBackClosesIt() {
        val sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        sdk.showPreferenceCenterUI(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val pc = activity.supportFragmentManager.findFragmentByTag("OT_PC") as PreferenceCenterFragment
        // only the row of the group with illustrations (here in the opt-out-linked list) links to them
        val links = listOf(R.id.preferences_list, R.id.ot_pc_global_optout_linked_category_list).flatMap { id ->
            val rows = pc.requireView().findViewById<RecyclerView>(id)
            // Exact 1080 by 4000 specs give the list room to create a view for each of its rows,
            // so childCount covers them all.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            rows.layout(0, 0, 1080, 4000)
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.ot_pc_purpose_illustrations_link) }
        }
        // flatMap puts the two preferences_list rows first. Index 2 is therefore the single
        // opt-out-linked row, the only one whose link is visible.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), links.map { it.visibility })
        assertEquals("Illustrations", links[2].text.toString())
        links[2].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The click adds the details fragment under this tag. The cast throws if nothing or
        // another type is found.
        val screen = activity.supportFragmentManager.findFragmentByTag("OT_IAB_ILLUSTRATION_DETAILS_TAG") as IabIllustrationDetailsFragment

        val view = screen.requireView()
        assertEquals("Personalised Advertising", view.findViewById<TextView>(R.id.iab_group_name).text.toString())
        val list = view.findViewById<RecyclerView>(R.id.iab_illustration_details_list)
        // The details list is laid out the same way so its rows exist before their texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals(
            listOf("A shop shows you ads for items like those you looked at before."),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.illustration_detail_text).text.toString() }
        )

        view.findViewById<View>(R.id.iab_illustration_detail_back).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Once the looper has run the removal, the details fragment is no longer added.
        assertFalse(screen.isAdded)
    }
}
