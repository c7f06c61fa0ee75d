package com.lansano.otpublishers.headless.cmp.ui

import android.view.View
import android.widget.TextView
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ColorHelper
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import org.json.JSONObject

/** Styling of the phone consent screens from the preference-center data's general settings. */
object CmpUiUtils {

    /**
     * Gives the screen's root [view] the background colour of the general settings ("backgroundColor", or
     * "backgroundColorDark" in dark mode); without settings or colour the view keeps its background.
     */
    @JvmStatic
    fun applyPcStyle(tag: String, generalSettings: JSONObject?, view: View) {
        // Without general settings there is nothing to style, and the view keeps its background.
        val settings = generalSettings ?: return
        // ColorHelper picks between the two keys by the display mode. A missing key reads as an
        // empty string, which leaves the view unchanged below.
        val color = ColorHelper.getColorForMode(
            settings.optString("backgroundColor"),
            TextStyleHelper.getDisplayMode(view.context, null),
            settings.optString("backgroundColorDark"),
        )
        if (color.isNotEmpty()) {
            OTLogger.debug(tag, "Screen background: $color")
            // A colour string that does not parse gives white instead of an exception.
            view.setBackgroundColor(ColorParser.parseColorOrDefault(android.graphics.Color.WHITE, color))
        }
    }

    /**
     * Shows the "powered by" line when the general settings ask for it ("showPoweredByLogo"), with their
     * "poweredByText", in the preference center's title colour; otherwise hides it.
     */
    @JvmStatic
    fun showPoweredByLogo(textView: TextView, otConfiguration: OTConfiguration?, pcUiProperty: PcUiProperty?) {
        val settings = pcUiProperty?.generalSettings
        // A missing flag counts as false, so the line stays hidden unless the settings turn it on.
        if (settings == null || !settings.optBoolean("showPoweredByLogo", false)) {
            textView.visibility = View.GONE
            return
        }
        textView.visibility = View.VISIBLE
        textView.text = settings.optString("poweredByText")
        // A missing or unparsable title colour keeps the text view's current colour.
        textView.setTextColor(ColorParser.parseColorOrDefault(textView.currentTextColor, pcUiProperty.summaryTitle.textColor))
    }
}
