/*
 * Holds the banner's display settings as public mutable fields that callers fill in and read
 * directly. Each nested property object starts as a fresh empty instance, so reading a nested
 * field finds a parent until someone replaces it. The accessors reach into the nested Links
 * object, so the policy link getters and setPolicyLink work on the same slot.
 */
package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * What the banner shows: its buttons, texts, logo, links, close control and colours, parsed
 * from the stored banner data.
 */
public class BannerProperty {
    public ButtonProperty acceptAllButton = new ButtonProperty();
    public ButtonProperty rejectAllButton = new ButtonProperty();
    public ButtonProperty showPreferencesButton = new ButtonProperty();
    public ButtonProperty vendorListButton = new ButtonProperty();
    public LinkButtons linkButtons = new LinkButtons();
    public String backgroundColor;
    public String layoutHeight;
    public String layout;
    public String bannerLinkScreenReaderAriaLabel;
    public String openNewViewAriaLabel;
    public String bannerLandingDescription;
    public String linkRoleLabel;
    public String additionalDescriptionPlacement;
    public String qrCodeBackgroundColor;
    /**
     * Starts as the empty string, unlike the other string fields, which start as null.
     */
    public String qrCodeAriaLabel = "";
    public LogoProperty logo = new LogoProperty();
    public TextProperty title = new TextProperty();
    public TextProperty description = new TextProperty();
    public TextProperty dpdTitle = new TextProperty();
    public TextProperty dpdDescription = new TextProperty();
    public TextProperty additionalDescription = new TextProperty();
    public Links links = new Links();
    public CloseButtonProperty closeButton = new CloseButtonProperty();

    /**
     * Read through links on each call, so a later setPolicyLink or a replaced links object shows
     * here.
     */
    public LinkProperty getPolicyLinkProperty() { return links.policyLink; }
    public TextProperty getLinkTextProperty() { return links.policyLink.linkText; }
    /**
     * Builds a new ButtonColorProperty on each call from the show-preferences and accept-all
     * buttons, in that order.
     */
    public ButtonColorProperty getButtonProperty() { return new ButtonColorProperty(showPreferencesButton, acceptAllButton); }

    public Links getLinks() { return links; }
    /**
     * These setters swap the link inside the current links object; assigning a new links object
     * afterwards drops them.
     */
    public void setPolicyLink(LinkProperty value) { links.policyLink = value; }
    public void setVendorListLink(LinkProperty value) { links.vendorListLink = value; }
    public void setCloseButton(CloseButtonProperty value) { closeButton = value; }

    /** The banner's links: the privacy policy link and the vendor list link. */
    public static class Links {
        public LinkProperty policyLink = new LinkProperty();
        public LinkProperty vendorListLink = new LinkProperty();

        public LinkProperty getPolicyLink() { return policyLink; }
    }

    /** The banner button that is shown as a link. */
    public static class LinkButtons {
        public ButtonProperty button = new ButtonProperty();
    }
}
