package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * What the age-gate prompt shows: background, title, description, the two buttons, the show
 * flag ("true"/"false") and the logo.
 */
public class PermissionConsentProperty {
    public String backgroundColor;
    /**
     * Unlike the other properties, these start null. mergePromptText and mergePromptButton accept
     * null data and return the theme's object in that case.
     */
    public TextProperty title;
    public TextProperty description;
    public ButtonProperty giveConsentButton;
    public ButtonProperty cancelConsentButton;
    public String show;
    public boolean showLogo;
    public String logoUrl;
}
