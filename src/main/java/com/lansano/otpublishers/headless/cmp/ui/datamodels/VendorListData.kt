package com.lansano.otpublishers.headless.cmp.ui.datamodels

import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorListProperty

/**
 * What the phone vendor list shows: the vendor-list property (UIPropertyManager.getVendorListProperty,
 * theme merged with the stored data) and whether the general-vendors list is on.
 */
class VendorListData(
    val vendorListProperty: VendorListProperty,
    val generalVendorsEnabled: Boolean
) {
    /**
     * The raw colour string, unparsed; it may be null.
     */
    val dividerColor: String? get() = vendorListProperty.lineBreakColor

    /** The page title ("pageHeaderTitle"). */
    val titleProperty get() = vendorListProperty.vendorsHeader

    /** The list header: the IAB vendors' title in the list's title style. */
    val headerProperty get() = vendorListProperty.titleTextProperty
    /**
     * The text comes from iabVendorsTitle, separately from headerProperty's style.
     */
    val headerText: String? get() = vendorListProperty.iabVendorsTitle
}
