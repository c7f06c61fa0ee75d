package com.lansano.otpublishers.headless.cmp.ui.helper

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.Internal.ThemeUtils
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.ButtonProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.SearchBarProperty
import org.json.JSONArray
import java.util.Locale

/** Text styling of the consent screens: reading the stored text styles and applying them to views. */
class TextStyleHelper {

    /** Lays [view] and its texts out in the data's direction: right to left when it asks for RTL, else the locale's. */
    fun updateTextStyle(view: View, context: Context) {
        // Children left at the default inherited direction follow this view, so setting it on a
        // screen's root also flips its texts and rows.
        view.layoutDirection = if (RtlHelper.isRtlEnabled(context)) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LOCALE
    }

    companion object {

        /**
         * The text alignment of the stored UI data ("left"/"start", "center", "right"/"end", any
         * case) as "left", "center" or "right"; "" for anything else.
         */
        @JvmStatic
        fun getTextAlignment(textAlign: String): String = when (textAlign.trim().lowercase(Locale.ROOT)) {
            "left", "start" -> "left"
            "center" -> "center"
            "right", "end" -> "right"
            else -> ""
        }

        /** Shows [text], which may hold HTML markup, in [textView]; null shows nothing. */
        @JvmStatic
        fun setHtmlText(context: Context, textView: TextView, text: String?) {
            // Null becomes "" so a reused view is cleared instead of keeping its old text. Legacy
            // mode separates block elements such as paragraphs with blank lines.
            textView.text = HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        // ---- phone screens (preference center and its sheets) ----

        /** The display mode the screen data's colours are picked for: 11 (dark) in night mode, else 0 (light). */
        @JvmStatic
        fun getDisplayMode(context: Context?, otConfiguration: OTConfiguration?): Int {
            // A missing context or configuration counts as light mode, 0.
            val uiMode = context?.resources?.configuration?.uiMode ?: return 0
            // Only the night bits are compared, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
            // both give 0.
            return if ((uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) 11 else 0
        }

        /** Sets [textView]'s typeface style from the data's text style ("bold", "italic", "bold italic"; else normal). */
        @JvmStatic
        fun applyTextStyle(textView: TextView, textStyle: String) {
            // Locale.ROOT keeps the lowercasing the same on every device locale. The tests below
            // match substrings, so "Bold Italic", "italic bold" and "semibold" all count.
            val style = textStyle.lowercase(Locale.ROOT)
            val typefaceStyle = when {
                "bold" in style && "italic" in style -> Typeface.BOLD_ITALIC
                "bold" in style -> Typeface.BOLD
                "italic" in style -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            // Passing the current typeface keeps the font family and changes only the style.
            textView.setTypeface(textView.typeface, typefaceStyle)
        }

        /**
         * The groups the IAB vendor filter offers: the groups and subgroups of [groups] that are IAB purposes
         * (they carry a "purposeId" or are marked "isIabPurpose").
         */
        @JvmStatic
        fun prepareGroups(groups: JSONArray): JSONArray {
            // Results are depth first: each matching group comes before its matching subgroups. A
            // subgroup is kept even when its parent is not an IAB purpose.
            val iabGroups = JSONArray()
            for (i in 0 until groups.length()) {
                // Entries that are not JSON objects are skipped.
                val group = groups.optJSONObject(i) ?: continue
                // optString gives "" for a missing purposeId, so only a non-empty id or the flag
                // counts.
                if (group.optString("purposeId").isNotEmpty() || group.optBoolean("isIabPurpose")) iabGroups.put(group)
                group.optJSONArray("children")?.let { children ->
                    val iabChildren = prepareGroups(children)
                    for (j in 0 until iabChildren.length()) iabGroups.put(iabChildren.get(j))
                }
            }
            return iabGroups
        }

        /**
         * Gives [button] a rounded background in [backgroundColor] with a [borderColor] outline; with neither
         * colour the button keeps its background.
         */
        @JvmStatic
        fun applyButtonStyle(context: Context?, button: Button, buttonProperty: ButtonProperty, backgroundColor: String?, borderColor: String?) {
            // When only one colour is given, a missing background becomes transparent and a
            // missing border draws no outline.
            if (backgroundColor.isNullOrEmpty() && borderColor.isNullOrEmpty()) return
            // A null context falls back to the button's own context for the density.
            val density = (context ?: button.context).resources.displayMetrics.density
            button.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // 4dp. At density 2.0 this is an 8px radius.
                cornerRadius = 4 * density
                setColor(ColorParser.parseColorOrDefault(Color.TRANSPARENT, backgroundColor))
                // 1dp, truncated to whole pixels. At density 1.5 this gives 1px.
                if (!borderColor.isNullOrEmpty()) setStroke((1 * density).toInt(), ColorParser.parseColorOrDefault(Color.TRANSPARENT, borderColor))
            }
            // Clearing the tint stops a theme's button tint from recolouring the new drawable.
            button.backgroundTintList = null
        }

        /** Tints the image of [imageView] with [color]. */
        @JvmStatic
        fun tintImage(imageView: ImageView, color: String) {
            // A colour that cannot be parsed tints the image black.
            imageView.setColorFilter(ColorParser.parseColorOrDefault(Color.BLACK, color))
        }

        /** The divider style of the data: a divider 2dp thick. */
        @JvmStatic
        fun styleDivider(divider: View) {
            // The params are assigned back so the view lays out again, since changing the height
            // alone does not. The view must already have layout params. 2dp at density 3.0 is 6px.
            divider.layoutParams = divider.layoutParams.apply { height = (2 * divider.resources.displayMetrics.density).toInt() }
        }

        /** The screen's height ([height] true) or width in pixels. */
        @JvmStatic
        fun getScreenDimension(activity: Activity, height: Boolean): Int {
            val metrics = activity.resources.displayMetrics
            return if (height) metrics.heightPixels else metrics.widthPixels
        }

        /** Inflates [layout], in an AppCompat theme when the host's theme is not one (its widgets need it). */
        @JvmStatic
        fun inflateView(context: Context, inflater: LayoutInflater, container: ViewGroup?, layout: Int): View? {
            // Inflating through a cloned inflater leaves the caller's inflater and context
            // unthemed.
            val themedInflater = if (ThemeUtils.shouldUseAppCompatTheme(context)) {
                inflater.cloneInContext(ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_NoActionBar))
            } else {
                inflater
            }
            // The container only supplies layout params; the caller attaches the view.
            return themedInflater.inflate(layout, container, false)
        }

        /** A phone list's [search] field in [property]'s placeholder and colours, and [noResults] with its no-results text. */
        @JvmStatic
        fun applySearchBar(search: EditText, noResults: TextView, property: SearchBarProperty) {
            search.hint = property.placeholderText
            search.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, property.textColor))
            search.setHintTextColor(ColorParser.parseColorOrDefault(Color.GRAY, property.hintTextColor))
            // With no background colour, the field keeps the background from its layout.
            property.backgroundColor?.let { search.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, it)) }
            noResults.text = property.noResultsText
        }

        /** Keeps [footer]'s buttons above the navigation bar: its bottom padding grows by the bar's height. */
        @JvmStatic
        fun adjustFooterPadding(footer: View, context: Context) {
            // The padding is read once, outside the listener, so repeated inset passes add the bar
            // height to the original padding instead of piling it up.
            val bottomPadding = footer.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(footer) { view, insets ->
                view.setPaddingRelative(
                    view.paddingStart,
                    view.paddingTop,
                    view.paddingEnd,
                    bottomPadding + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                )
                // The insets are returned unconsumed, so other views still receive them.
                insets
            }
        }

        /** Copies the text of [textView] to the clipboard and shows [message], when there is one, as a toast. */
        @JvmStatic
        fun copyToClipboard(context: Context, textView: TextView, message: String?) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The text is used as both the clip's label and its content.
            clipboard.setPrimaryClip(ClipData.newPlainText(textView.text, textView.text))
            if (!message.isNullOrEmpty()) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
