package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Font settings of a text or button: size, typeface style (-1 keeps the view's current
 * style), family and the name of an app-supplied typeface.
 */
public class FontProperty {
    public String fontSize;
    /**
     * -1 means unset. ThemeMerger copies only a theme style other than -1, and getTypefaceStyle
     * keeps the view's style for -1.
     */
    public int fontStyle = -1;
    public String fontFamily;
    public String customFontName;


    /**
     * The typeface style to apply: the given style, or for -1 the style of the view's current
     * typeface (normal when it has none).
     */
    public static int getTypefaceStyle(TextView textView, int fontStyle) {
        if (fontStyle != -1) {
            return fontStyle;
        }
        Typeface current = textView.getTypeface();
        return current != null ? current.getStyle() : Typeface.NORMAL;
    }
}
