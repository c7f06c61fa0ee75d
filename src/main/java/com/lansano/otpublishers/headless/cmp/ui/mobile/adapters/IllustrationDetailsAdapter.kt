/*
 * Shows each string of the illustrations array as one text row. RecyclerView sizes the list from
 * the array length and inflates one illustration item per holder. onBindViewHolder fills and
 * styles the holder's single TextView each time the holder is reused, using the passed colour, UI
 * properties and optional configuration.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorDetailUiProperty
import org.json.JSONArray

/**
 * The rows of a group's IAB illustrations (the texts of [illustrations]) in [textColor], sized and
 * set in the typeface of [uiProperty]'s text, on [backgroundProperty]'s background.
 */
class IllustrationDetailsAdapter(
    context: Context,
    private val illustrations: JSONArray,
    private val textColor: String,
    private val uiProperty: VendorDetailUiProperty,
    private val otConfiguration: OTConfiguration?,
    private val backgroundProperty: VendorDetailUiProperty,
    pcData: PcData
) : RecyclerView.Adapter<IllustrationDetailsAdapter.IllustrationViewHolder>() {

    /**
     * Built once from the constructor context and reused for every holder the list creates.
     */
    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = illustrations.length()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IllustrationViewHolder =
        IllustrationViewHolder(inflater.inflate(R.layout.ot_iab_illustration_item, parent, false))

    override fun onBindViewHolder(holder: IllustrationViewHolder, position: Int) {
        val text = holder.text
        // optString returns an empty string for a missing entry, so a short array gives a blank
        // row instead of an exception.
        text.text = illustrations.optString(position)
        text.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, textColor))
        // The background is set only when backgroundProperty has a colour; otherwise the row keeps
        // its layout background. A colour that does not parse gives white.
        backgroundProperty.backgroundColor?.let { text.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, it)) }
        val font = uiProperty.textProperty.fontProperty
        // fontSize is a string. An empty or absent value keeps the layout size, and a non-numeric
        // one such as "12sp" is logged and ignored. TextView.textSize is in scaled pixels, so "14"
        // gives 14sp.
        if (!font.fontSize.isNullOrEmpty()) {
            try {
                text.textSize = font.fontSize.toFloat()
            } catch (e: NumberFormatException) {
                OTLogger.error("OTIllustrations", "Error parsing illustration font size: ${font.fontSize}")
            }
        }
        // The typeface changes only when a configuration is given and it maps the custom font name
        // to a typeface.
        otConfiguration?.getOtTypeFaceMap(font.customFontName)?.let { text.typeface = it }
    }

    class IllustrationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.illustration_detail_text)
    }
}
