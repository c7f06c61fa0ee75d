/*
 * Gives typed access to the vendor list fragment's views. inflate builds the fragment layout and
 * passes its included content view to bind. bind looks up each child once by id and keeps it in a
 * property. Callers then reach views through content, so the layouts must keep these ids on views
 * of the declared types.
 */
package com.lansano.otpublishers.headless.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lansano.otpublishers.headless.R

/** View binding of fragment_ot_vendors_list (written by hand: the build generates none). */
class FragmentOtVendorsListBinding private constructor(val root: View, val content: OtVendorsListContentBinding) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentOtVendorsListBinding {
            // When attachToParent is true, LayoutInflater returns parent instead of the new
            // layout, so root and the lookup of content then span the whole parent.
            val root = inflater.inflate(R.layout.fragment_ot_vendors_list, parent, attachToParent)
            // The content binding is built from the view whose id is content, not from root, so
            // its own root property is that included view.
            return FragmentOtVendorsListBinding(root, OtVendorsListContentBinding.bind(root.findViewById(R.id.content)))
        }
    }
}

/** View binding of ot_vendors_list_content, the vendor list's included content. */
class OtVendorsListContentBinding private constructor(
    val root: View,
    val headerLayout: RelativeLayout,
    val backFromVendorList: ImageView,
    val titleView: TextView,
    val filterVendors: ImageView,
    val headerView: TextView,
    val tabLayout: TabLayout,
    val searchVendors: EditText,
    val consentSwitch: CompoundButton,
    val divider: View,
    val vendorsNoResults: TextView,
    val vendorsRecyclerView: RecyclerView,
    val footerLayout: LinearLayout,
    val vendorsConfirmChoicesBtn: Button
) {
    /**
     * bind searches only within the view it is given, so that view must be the content view or one
     * that contains all thirteen ids.
     */
    companion object {
        @JvmStatic
        fun bind(root: View) = OtVendorsListContentBinding(
            root,
            root.findViewById(R.id.header_layout),
            root.findViewById(R.id.back_from_vendor_list),
            root.findViewById(R.id.title_view),
            root.findViewById(R.id.filter_vendors),
            root.findViewById(R.id.header_view),
            root.findViewById(R.id.tab_layout),
            root.findViewById(R.id.search_vendors),
            root.findViewById(R.id.consent_switch),
            root.findViewById(R.id.divider),
            root.findViewById(R.id.vendors_no_results),
            root.findViewById(R.id.vendors_recycler_view),
            root.findViewById(R.id.footer_layout),
            root.findViewById(R.id.vendors_confirm_choices_btn)
        )
    }
}
