package com.lansano.otpublishers.headless.cmp.ui.datamodels

import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorDetailUiProperty

/**
 * What the vendor details show besides the vendor itself: their style and the labels of the
 * vendor's privacy-policy and legitimate-interest-claim links, from the stored vendor-list data.
 */
class ConsentLinks {
    /**
     * All three stay null until set, so readers must handle null.
     */
    var vendorDetail: VendorDetailUiProperty? = null
    var policyLinkText: String? = null
    var legIntClaimLink: String? = null
}
