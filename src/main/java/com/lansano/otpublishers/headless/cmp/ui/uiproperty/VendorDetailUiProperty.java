package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * What the vendor details and the IAB illustrations show: body text style, consent title,
 * background and back button.
 */
public class VendorDetailUiProperty {
    public TextProperty textProperty = new TextProperty();
    public TextProperty consentTitleProperty = new TextProperty();
    /**
     * This stays null until the theme sets it. The property objects start non-null, so callers
     * fill their fields directly.
     */
    public String backgroundColor;
    public BackButtonProperty backButtonProperty = new BackButtonProperty();

    public String getBackgroundColor() { return backgroundColor; }
    public BackButtonProperty getBackButtonProperty() { return backButtonProperty; }
}
