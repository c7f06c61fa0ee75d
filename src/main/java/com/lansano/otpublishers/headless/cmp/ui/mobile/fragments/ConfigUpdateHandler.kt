/*
 * Applies a VendorListData configuration to the vendor list screen of the wrapped fragment, and
 * can be passed wherever a (VendorListData) -> Unit callback is expected. Each call first runs the
 * fragment's applyUiProperties. It then sets visibility and colors on the content binding, and
 * finally hands buttons, tabs, styles and footer to the fragment while styling the title and
 * header views itself. The class keeps no state beyond the fragment reference; all views and data
 * come from the fragment and its view model.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.fragments

import android.graphics.Color
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.VendorListData
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyFont
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyTextProperties
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyTextSize

internal class ConfigUpdateHandler(private val fragment: VendorListFragment) : (VendorListData) -> Unit {

    override fun invoke(p1: VendorListData) {
        fragment.applyUiProperties(p1)

        fragment.binding().content.apply {
            fragment.textStyleHelper.updateTextStyle(footerLayout, fragment.requireContext())

            // Without an otConfiguration, the views end up as they would with
            // isShowConfirmMyChoice false. The footer becomes INVISIBLE, so it keeps its layout
            // space, while the button becomes GONE and takes no space.
            fragment.otConfiguration?.let {
                val showConfirmMyChoice = it.isShowConfirmMyChoice
                vendorsConfirmChoicesBtn.visibility = if (showConfirmMyChoice) View.VISIBLE else View.GONE
                footerLayout.visibility = if (showConfirmMyChoice) View.VISIBLE else View.INVISIBLE
            } ?: run {
                vendorsConfirmChoicesBtn.visibility = View.GONE
                footerLayout.visibility = View.INVISIBLE
            }
            // The PC links text color is reused as the background for the header and footer here,
            // and again for the title and header views below. White is the default passed to
            // parseColorOrDefault.
            val linksTextColor = fragment.viewModel.value.getPcLinksTextColor()
            headerLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, linksTextColor))
            footerLayout.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, linksTextColor))
            // The divider uses its own color from the data, with gray as the default instead of
            // white.
            divider.setBackgroundColor(ColorParser.parseColorOrDefault(Color.GRAY, p1.dividerColor))


            // A new LinearLayoutManager is created on every call and replaces any previous one on
            // the list.
            vendorsRecyclerView.layoutManager =
                LinearLayoutManager(fragment.requireContext())


            with(fragment.binding().content) {
                // Tab visibility is changed only when general vendors are enabled; otherwise it
                // keeps its earlier state. For example, if LI is disabled and the preference is
                // false, the tabs are GONE. A missing preference reads as false.
                if (p1.generalVendorsEnabled) {
                    with(fragment.viewModel.value) {
                        val liEnabled = consentHelper.isLIEnabled(getApplication())
                        val generalVendorsConfigured = repository.storage.sharedPreferencesHelper
                            .preferences
                            .getBoolean("OT_GENERAL_VENDORS_CONFIGURED", false)
                        // Tabs are hidden only when neither check allows them
                        tabLayout.visibility =
                            if (!liEnabled && !generalVendorsConfigured) View.GONE else View.VISIBLE
                    }
                }
            }
        }
        // These fragment calls run after the visibility and color steps above.
        fragment.applyButtons(p1)
        fragment.applyTabs(p1)
        fragment.applyStyles(p1)
        val titleProperty = p1.titleProperty
        // The title color defaults to gray, while its background below defaults to white.
        fragment.binding().content.titleView.setTextColor(
            ColorParser.parseColorOrDefault(
                Color.GRAY,
                titleProperty.textProperty.textColor
            )
        )
        fragment.binding().content.titleView.applyTextSize(titleProperty.textProperty.fontProperty.fontSize)
        fragment.binding().content.titleView.applyFont(
            titleProperty.textProperty.fontProperty,
            fragment.otConfiguration
        )
        fragment.binding().content.titleView.text = titleProperty.textProperty.text
        fragment.binding().content.titleView.setBackgroundColor(
            ColorParser.parseColorOrDefault(
                Color.WHITE,
                fragment.viewModel.value.getPcLinksTextColor()
            )
        )
        // The title is marked as an accessibility heading, so screen readers can jump to it.
        ViewCompat.setAccessibilityHeading(fragment.binding().content.titleView, true)
        fragment.binding().content.headerView.apply {
            setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, fragment.viewModel.value.getPcLinksTextColor()))
            applyTextProperties(
                p1.headerProperty,
                p1.headerText,
                fragment.otConfiguration
            )
        }
        // The footer is handed off last, after its visibility and background were set above.
        fragment.applyFooter(p1)
    }
}
