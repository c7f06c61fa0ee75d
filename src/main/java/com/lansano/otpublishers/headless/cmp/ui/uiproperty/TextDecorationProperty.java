package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * The theme's link decoration: link text colour and whether links are underlined.
 */
public class TextDecorationProperty {
    /**
     * mergePolicyLink uses this colour only when the theme's link sets none.
     */
    public String textColor;
    public boolean showUnderline;
}
