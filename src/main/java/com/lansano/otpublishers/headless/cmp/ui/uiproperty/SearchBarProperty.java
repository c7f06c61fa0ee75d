package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * Colours and texts of a list's search bar.
 */
public class SearchBarProperty {
    public String textColor;
    public String searchIconColor;
    public String closeIconColor;
    public String hintTextColor;
    public String backgroundColor;
    /**
     * Texts merge like colours: a non-empty theme value wins.
     */
    public String placeholderText;
    public String noResultsText;
}
