package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * Colours of a list row (TV menus and vendor rows) when plain, focused and selected.
 */
public class ListItemProperty {
    /**
     * No colour here has a default; each stays null until set.
     */
    public String textColor;
    public String backgroundColor;
    public String focusedTextColor;
    public String focusedBackgroundColor;
    public String selectedTextColor;
    public String selectedBackgroundColor;
}
