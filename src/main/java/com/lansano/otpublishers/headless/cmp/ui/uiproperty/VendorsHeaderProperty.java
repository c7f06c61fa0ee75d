/*
 * getHeaderText, getTextProperty and setHeaderText all share titleProperty, so a set changes what
 * either getter returns.
 */
package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * The page header of the vendor list.
 */
public class VendorsHeaderProperty {
    public TextProperty titleProperty = new TextProperty();

    public TextProperty getHeaderText() { return titleProperty; }
    public TextProperty getTextProperty() { return titleProperty; }
    public void setHeaderText(TextProperty value) { titleProperty = value; }
}
