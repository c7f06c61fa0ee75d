/*
 * Plain holder of the vendor list screen's styling and labels. The string fields carry colours and
 * texts, and the nested property objects are created with each instance, so callers can set their
 * members without a null check. Nothing here loads or checks values; whatever code fills the
 * fields decides what they hold.
 */
package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * What the vendor list and its filter show: colours, texts, buttons, search bar and header,
 * from the theme and the stored preference-center and vendor-list data.
 */
public class VendorListProperty {
    public String backgroundColor;
    public String lineBreakColor;
    public String toggleActiveColor;
    public String toggleInactiveColor;
    public String toggleTrackColor;
    public String rightChevronColor;
    public String filterTitleLabel;
    public String filterOnColor;
    public String filterColor;
    public String filterSelectionColor;
    public String titleTextColor;
    public String itemTextColor;
    public String vendorTextColor;
    public String vendorsTypeHeader;
    public String purposesHeader;
    public String pageHeaderTitle;
    public String iabVendorsTitle;
    public String googleVendorsTitle;
    public String generalVendorsTitle;
    public String filterVendorListTitle;
    public TextProperty allowAllConsentProperty = new TextProperty();
    public TextProperty filterCloseProperty = new TextProperty();
    public TextProperty titleTextProperty = new TextProperty();
    public TextProperty itemTextProperty = new TextProperty();
    public TextProperty filterNavText = new TextProperty();
    public ButtonProperty savePreferencesButton = new ButtonProperty();
    public ButtonProperty filterApplyButton = new ButtonProperty();
    public BackButtonProperty backButton = new BackButtonProperty();
    public VendorsHeaderProperty vendorsHeader = new VendorsHeaderProperty();
    public SearchBarProperty searchBar = new SearchBarProperty();
    public IconProperty filterIcon = new IconProperty();

    /**
     * The back button colour is kept only in backButton.color. This getter and the setter below
     * read and write that one field, so assigning a new backButton object also changes what they
     * return.
     */
    public String getBackButtonColor() { return backButton.color; }
    public void setBackButtonColor(String value) { backButton.color = value; }
}
