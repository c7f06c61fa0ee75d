package com.lansano.otpublishers.headless.cmp.ui.uiproperty;

import android.view.View;

/**
 * A logo: its URL, show flag ("true"/"false"), visibility and content description.
 */
public class LogoProperty {
    public String showLogo;
    public String url;
    /**
     * Hidden by default. shouldShowLogo treats null, or anything but "true" in any case, as false.
     */
    public int visibility = View.GONE;
    public String contentDescription;

    public boolean shouldShowLogo() { return "true".equalsIgnoreCase(showLogo); }
}
