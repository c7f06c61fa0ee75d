/*
 * Holds, as plain public fields, everything the preference center renders. A caller fills it from
 * the parsed preference-center data and then overlays theme values, for example through
 * ThemeMerger, which writes into the nested objects in place. Every nested property starts as a
 * fresh default object, so it is non-null until reassigned. The plain strings and the JSONObject
 * settings groups start null until set. getButtonProperty gives a colour view over two of its
 * buttons.
 */
package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

import org.json.JSONObject;

/**
 * What the preference center shows: colours, texts, buttons, links, logo and close control,
 * from the theme and the stored preference-center data. The settings groups are the payload's
 * objects as stored.
 */
public class PcUiProperty {
    public String backgroundColor;
    public String lineBreakColor;
    public String toggleThumbColorOn;
    public String toggleThumbColorOff;
    public String toggleTrackColor;
    public String rightChevronColor;
    public String highlightColor;
    public String backButtonColor;
    public String titleText;
    public String purposesText;
    public String vendorsText;
    public String ctaTextColor;
    public String listLinkTextColor;
    public String linkContentDescription;
    public String linkActionDescription;
    public String closeContentDescription;
    public String showDataSubjectId;
    public String dsIdCopyMessage;
    public String sdkLevelOptOutShow;
    public boolean isDividerStyleEnabled;
    /**
     * Starts with visibility GONE, so the logo stays hidden until a caller sets it visible;
     * shouldShowLogo reads only showLogo.
     */
    public LogoProperty logoProperty = new LogoProperty();
    public TextProperty itemTitle = new TextProperty();
    public TextProperty summaryTitle = new TextProperty();
    public TextProperty sectionTitle = new TextProperty();
    public TextProperty detailTitle = new TextProperty();
    public TextProperty headerTitle = new TextProperty();
    public TextProperty summaryDescription = new TextProperty();
    public TextProperty sectionDescription = new TextProperty();
    public TextProperty purposesTitle = new TextProperty();
    public TextProperty purposeItemTitle = new TextProperty();
    public TextProperty alwaysActiveStatus = new TextProperty();
    public TextProperty footerText = new TextProperty();
    public TextProperty groupTitle = new TextProperty();
    public TextProperty groupDescription = new TextProperty();
    public TextProperty dsIdTitleTextProperty = new TextProperty();
    public TextProperty dsIdDescriptionTextProperty = new TextProperty();
    public TextProperty dsIdTextProperty = new TextProperty();
    public TextProperty timeStampTitleTextProperty = new TextProperty();
    public TextProperty timeStampTextProperty = new TextProperty();
    public IconProperty copyDsIdProperty = new IconProperty();
    /**
     * A new close control hides its icon and its text button, and its own visibility is GONE,
     * until setDefaults, updateVisibility or ThemeMerger.mergeCloseButton changes them.
     */
    public CloseButtonProperty closeButton = new CloseButtonProperty();
    public ButtonProperty acceptAllButton = new ButtonProperty();
    public ButtonProperty rejectAllButton = new ButtonProperty();
    public ButtonProperty confirmMyChoiceButton = new ButtonProperty();
    public LinkProperty policyLink = new LinkProperty();
    public LinkProperty vendorListLink = new LinkProperty();
    public LinkProperty vendorListNavLink = new LinkProperty();
    public LinkProperty sdkListLinkProperty = new LinkProperty();
    public ListItemProperty menuProperty = new ListItemProperty();
    public JSONObject generalSettings;
    public JSONObject layoutSettings;
    public JSONObject statusSettings;
    public JSONObject displaySettings;
    public JSONObject extraSettings;
    public JSONObject extraOptions;

    /**
     * Built anew on each call around the current confirmMyChoiceButton and acceptAllButton
     * objects, with the confirm button reported as the pc button. Its getters read those buttons'
     * colours live, but an earlier wrapper does not see a button object assigned to these fields
     * later.
     */
    public ButtonColorProperty getButtonProperty() { return new ButtonColorProperty(confirmMyChoiceButton, acceptAllButton); }
}
