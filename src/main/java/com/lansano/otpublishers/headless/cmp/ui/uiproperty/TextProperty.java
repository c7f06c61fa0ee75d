package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

import android.view.View;

/**
 * A text shown on a consent screen with its colour, alignment, font and visibility. The
 * show flag is the string "true" or "false".
 */
public class TextProperty {
    public String text;
    public String textColor;
    public String textAlignment;
    public FontProperty fontProperty = new FontProperty();
    public String textStyle;
    public int visibility = View.VISIBLE;
    /**
     * This stays null until set. parseText sets "true" or "false" according to whether the text is
     * non-empty.
     */
    public String show;
    public String url;

    public String getText() { return text; }
    public void setText(String value) { text = value; }
    public String getShow() { return show; }
    public void setShow(String value) { show = value; }
}
