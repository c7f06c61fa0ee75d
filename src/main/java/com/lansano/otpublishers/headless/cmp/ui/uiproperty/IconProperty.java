package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

import android.view.View;

/**
 * An icon's tint colour, voice-over text and visibility.
 */
public class IconProperty {
    public String color;
    public String voiceOverText;
    /**
     * Visible by default. CloseButtonProperty hides its icon until setDefaults or updateVisibility
     * runs.
     */
    public int visibility = View.VISIBLE;

    public void setColor(String value) { color = value; }
    public void setVoiceOverText(String value) { voiceOverText = value; }
}
