package com.lansano.otpublishers.headless.cmp.ui.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.SdkTestSupport
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDSARManager
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.PreferenceCenterFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone preference center as an app shows it (OTPublishersHeadlessSDK.showPreferenceCenterUI), on the stub server's data. */
@RunWith(RobolectricTestRunner::class)
class PreferenceCenterJobsTest : SdkTestSupport() {

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    private lateinit var sdk: OTPublishersHeadlessSDK
    private lateinit var activity: Host
    private lateinit var pc: PreferenceCenterFragment

    @Before
    fun openPreferenceCenter() {
        sdk = OTPublishersHeadlessSDK(app)
        start(sdk)
        activity = Robolectric.buildActivity(Host::class.java).setup().get()
        sdk.showPreferenceCenterUI(activity)
        idle()
        pc = activity.supportFragmentManager.findFragmentByTag("OT_PC") as PreferenceCenterFragment
    }

    @Test
    fun showsTheGroupsFromTheData() {
        assertEquals("Privacy Preference Center", text(R.id.main_text))
        assertEquals(listOf("Strictly Necessary", "Performance"), names(R.id.preferences_list))
        assertEquals(listOf("Personalised Advertising"), names(R.id.ot_pc_global_optout_linked_category_list))
        assertEquals("Opt out of personalised advertising", text(R.id.ot_pc_global_optout_section_header))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun view(id: Int): View = pc.requireView().findViewById(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun list(id: Int) = (view(id) as RecyclerView).also { it.measure(0, 0); it.layout(0, 0, 1000, 5000) }

    private fun names(id: Int): List<String> {
        val list = list(id)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.ot_pc_purpose_name).text.toString() }
    }
}
