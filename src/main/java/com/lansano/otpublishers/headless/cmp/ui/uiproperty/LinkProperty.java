package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

/**
 * A link: its URL, label text and styling, show flag ("true"/"false"), voice-over text and
 * the QR-code settings of the TV banner.
 */
public class LinkProperty {
    public String url;
    public String show;
    public TextProperty linkText = new TextProperty();
    public String voiceOverText;
    public String linkLabel;
    public String showQrCode;
    public TextProperty qrCodeTextProperty = new TextProperty();

    /**
     * This reads the current linkText, which setLinkText and mergeLink may replace.
     */
    public String getLinkTextColor() { return linkText.textColor; }

    public void setUrl(String value) { url = value; }
    public void setShow(String value) { show = value; }
    public TextProperty getLinkText() { return linkText; }
    public void setLinkText(TextProperty value) { linkText = value; }
    public void setVoiceOverText(String value) { voiceOverText = value; }

    /** The label to show: the explicit label when set, otherwise the link text. */
    public String computeLabel() {
        // An empty label counts as unset. The fallback is null when the link text has none.
        if (linkLabel != null && !linkLabel.isEmpty()) {
            return linkLabel;
        }
        return linkText.text;
    }
}
