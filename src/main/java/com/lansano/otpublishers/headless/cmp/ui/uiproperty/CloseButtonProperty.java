package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

import android.view.View;

/**
 * The close control of a screen: an icon, or a text button when it is shown as text. A new
 * property hides both.
 */
public class CloseButtonProperty {
    public String color;
    public ButtonProperty button = new ButtonProperty();
    public TextProperty title = new TextProperty();
    public IconProperty imageProperty = new IconProperty();
    public boolean showAsText;
    public int visibility = View.GONE;


    /**
     * The text button starts hidden in both show and visibility, like the control and its icon. A
     * control without data shows nothing until setDefaults or updateVisibility runs.
     */
    public CloseButtonProperty() {
        button.visibility = View.GONE;
        button.show = "false";
        imageProperty.visibility = View.GONE;
    }

    public void setColor(String value) { color = value; }
    public IconProperty getImageProperty() { return imageProperty; }

    /** The default close control: the icon shown, the text button hidden. */
    public void setDefaults() {
        visibility = View.VISIBLE;
        showAsText = false;
        imageProperty.visibility = View.VISIBLE;
        button.visibility = View.GONE;
        button.show = "false";
    }

    /** Shows the text button (with the title's text) when the title's show flag is "true", else the icon. */
    public void updateVisibility() {
        // The check is case-insensitive, and a null title.show counts as false, which shows the
        // icon. The control's own visibility is left unchanged.
        showAsText = "true".equalsIgnoreCase(title.show);
        button.text = title.text;
        button.show = String.valueOf(showAsText);
        button.visibility = showAsText ? View.VISIBLE : View.GONE;
        imageProperty.visibility = showAsText ? View.GONE : View.VISIBLE;
    }
}
