package com.lansano.otpublishers.headless.cmp.ui.uiproperty

/** Builds the properties of the IAB illustrations screen. */
object PropertyFactory {

    /** The illustrations screen's vendor-detail style: the theme's over the parsed data's. */
    @JvmStatic
    fun getIllustrationsUIProperty(
        themeProperty: VendorDetailUiProperty?,
        parsedProperty: VendorDetailUiProperty?,
        textDecoration: TextDecorationProperty?
    ): VendorDetailUiProperty? = ThemeMerger.mergeVendorDetail(themeProperty, parsedProperty, textDecoration)
}
