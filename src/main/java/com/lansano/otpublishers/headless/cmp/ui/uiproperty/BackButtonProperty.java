package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * A back button's icon colour and voice-over text.
 */
public class BackButtonProperty {
    /**
     * ThemeMerger replaces this colour only when the theme's colour is non-empty.
     */
    public String color;
    public String voiceOverText;
}
