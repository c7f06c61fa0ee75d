package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * The colours of a screen's main button and its accept button, read from the buttons themselves.
 */
public class ButtonColorProperty {

    public String getPcButtonColor() { return pcButton.backgroundColor; }
    public String getPcButtonTextColor() { return pcButton.textColor; }
    public String getAcceptButtonColor() { return acceptButton.backgroundColor; }
    public String getAcceptButtonTextColor() { return acceptButton.textColor; }

    /**
     * These are held by reference, not copied, so the getters return the buttons' current colours,
     * including changes made after construction.
     */
    private final ButtonProperty pcButton;
    private final ButtonProperty acceptButton;

    public ButtonColorProperty(ButtonProperty pcButton, ButtonProperty acceptButton) {
        this.pcButton = pcButton;
        this.acceptButton = acceptButton;
    }
}
