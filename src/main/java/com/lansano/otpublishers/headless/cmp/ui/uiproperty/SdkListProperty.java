/*
 * Holds, as plain public fields, what the SDK list and its filter render; nested properties start
 * as fresh defaults while the strings start null. ThemeMerger.mergeSdkList overwrites the colours,
 * the back button colour, the search bar, the summary texts, navItem, the allow-all and item texts
 * and the apply button with non-empty theme values.
 */
package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * What the SDK list and its filter show: colours, texts, buttons, search bar and filter
 * accessibility labels, from the theme and the stored preference-center data.
 */
public class SdkListProperty {
    public String backgroundColor;
    public String lineBreakColor;
    public String filterSdkListTitle;
    public String purposesHeader;
    public String filterTitleLabel;
    public String sdkListText;
    public String interactionChoiceText;
    public String activeText;
    public String inactiveText;
    public String filterOnColor;
    public String filterColor;
    public String selectionColor;
    public String titleTextColor;
    public String itemTextColor;
    public FilterAccessibility filterAccessibility = new FilterAccessibility();
    public SearchBarProperty searchBar = new SearchBarProperty();
    public TextProperty headerTitleProperty = new TextProperty();
    public TextProperty allowAllConsentProperty = new TextProperty();
    public TextProperty filterCloseProperty = new TextProperty();
    public TextProperty titleTextProperty = new TextProperty();
    public TextProperty itemTextProperty = new TextProperty();
    public TextProperty summaryTitle = new TextProperty();
    public TextProperty summaryDescription = new TextProperty();
    public TextProperty navItem = new TextProperty();
    public ButtonProperty filterApplyButton = new ButtonProperty();
    public BackButtonProperty backButton = new BackButtonProperty();

    /**
     * The colour lives on backButton, so this getter, this setter and ThemeMerger's merge of
     * backButton.color all work on the same field.
     */
    public String getBackButtonColor() { return backButton.color; }
    public void setBackButtonColor(String value) { backButton.color = value; }

    /** Screen-reader labels of the SDK filter. */
    public static class FilterAccessibility {
        /**
         * These stay null until a caller sets them; mergeSdkList does not touch them.
         */
        public String filterAriaLabel;
        public String selectedAriaLabel;
        public String unselectedAriaLabel;
    }
}
