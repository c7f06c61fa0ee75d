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

    public String getDividerColor() { return lineBreakColor; }
    public String getFilterOffColor() { return filterColor; }
    public void setFilterOffColor(String value) { filterColor = value; }
    public String getBackButtonColor() { return backButton.color; }
    public void setBackButtonColor(String value) { backButton.color = value; }
    public SearchBarProperty getSearchBarText() { return searchBar; }
    public TextProperty getAllowAllToggleText() { return allowAllConsentProperty; }
    public void setAllowAllToggleText(TextProperty value) { allowAllConsentProperty = value; }
    public TextProperty getAllowAllText() { return allowAllConsentProperty; }
    public TextProperty getSdkItem() { return itemTextProperty; }
    public void setSdkItem(TextProperty value) { itemTextProperty = value; }
    public TextProperty getNameText() { return summaryTitle; }
    public TextProperty getDescriptionText() { return summaryDescription; }
    public ButtonProperty getApplyFilterButton() { return filterApplyButton; }
    public void setApplyFilterButton(ButtonProperty value) { filterApplyButton = value; }

    /** Screen-reader labels of the SDK filter. */
    public static class FilterAccessibility {
        public String filterAriaLabel;
        public String selectedAriaLabel;
        public String unselectedAriaLabel;
    }
}
