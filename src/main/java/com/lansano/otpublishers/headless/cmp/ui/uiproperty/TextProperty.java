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
    public String show;
    public String url;

    public FontProperty getFont() { return fontProperty; }
    public String getLabelText() { return text; }
    public String getShowText() { return show; }
    public String getTextColorHex() { return textColor; }
    public String getContentColor() { return textColor; }
    public String getContent() { return text; }
    public String getDisplayText() { return text; }
    public String getValue() { return text; }
    public String text() { return text; }
    public String colorValue() { return textColor; }

    public String getText() { return text; }
    public void setText(String value) { text = value; }
    public String getShow() { return show; }
    public void setShow(String value) { show = value; }
}
