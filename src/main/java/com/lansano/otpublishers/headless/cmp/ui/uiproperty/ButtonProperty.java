package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

import android.view.View;

/**
 * A button's label, colours, focus colours, font, position among its siblings and visibility.
 * show and showAsLink are the strings "true" or "false".
 */
public class ButtonProperty {
    public String text;
    public String textColor;
    public String backgroundColor;
    public String borderColor;
    /**
     * show and visibility default to shown. CloseButtonProperty turns both off for its text
     * button.
     */
    public String show = "true";
    public String showAsLink = "false";
    public int visibility = View.VISIBLE;
    public int position;
    public String focusColor;
    public String focusTextColor;
    public String focusBorderColor;
    public FontProperty fontProperty = new FontProperty();

}
