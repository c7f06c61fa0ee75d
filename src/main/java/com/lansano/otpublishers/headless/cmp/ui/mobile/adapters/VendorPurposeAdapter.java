/*
 * A RecyclerView adapter that shows one text row for each JSON object in a purpose array on a
 * vendor detail screen. onCreateViewHolder inflates the row layout, and onBindViewHolder reads the
 * purpose name, colours the text and its compound drawables, then calls applyTextStyle when a ui
 * property is present. Any exception during binding is logged and not rethrown.
 */
package com.lansano.otpublishers.headless.cmp.ui.mobile.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lansano.otpublishers.headless.Internal.Helper.ErrorLogHelper;
import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.StringUtils;
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration;
import com.lansano.otpublishers.headless.R;
import com.lansano.otpublishers.headless.cmp.ui.helper.TextStyleHelper;
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.FontProperty;
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorDetailUiProperty;

import org.json.JSONArray;

public final class VendorPurposeAdapter extends RecyclerView.Adapter<VendorPurposeAdapter.PurposeViewHolder> {
    /**
     * Each element must be a JSON object; the row count equals the array length.
     */
    @NonNull
    public final JSONArray purposes;
    @NonNull
    public final String textColor;
    @Nullable
    public final VendorDetailUiProperty uiProperty;
    @Nullable
    public final OTConfiguration otConfiguration;
    /**
     * Fixed to "iab" by the constructor, so binding always reads the lower-case "name" key.
     */
    @NonNull
    public final String dataType;

    public VendorPurposeAdapter(
            @NonNull JSONArray purposes,
            @NonNull String textColor,
            @Nullable VendorDetailUiProperty uiProperty,
            @Nullable OTConfiguration otConfiguration) {
        this.purposes = purposes;
        this.textColor = textColor;
        this.uiProperty = uiProperty;
        this.otConfiguration = otConfiguration;
        this.dataType = "iab";
    }
    @Override
    public int getItemCount() {
        return purposes.length();
    }

    @Override
    public void onBindViewHolder(@NonNull PurposeViewHolder holder, int position) {
        // The holder is marked not recyclable, so its styled views are not handed to another
        // position.
        holder.setIsRecyclable(false);

        try {
            // General purposes use a capitalised name key, IAB purposes a lower-case one
            String nameKey = "general".equalsIgnoreCase(dataType) ? "Name" : "name";

            // Reads by the holder's adapter position, not the position argument; a missing key
            // throws JSONException, which is caught below and leaves the row text unset.
            holder.textView.setText(purposes.getJSONObject(holder.getAdapterPosition()).getString(nameKey));

            // A null or empty colour falls back to gray; an unparsable string makes parseColor
            // throw, which skips the drawable tint and styling that follow.
            String colorStr = textColor == null || textColor.isEmpty() ? "#696969" : textColor;

            holder.textView.setTextColor(Color.parseColor(colorStr));
            String filterColorStr = StringUtils.isNullOrEmpty(textColor) ? "#696969" : textColor;
            // Relative compound drawables need API 17, so older devices keep their drawables
            // untinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                for (Drawable drawable : holder.textView.getCompoundDrawablesRelative()) {
                    if (drawable != null) {
                        // SRC_IN keeps each drawable's shape and alpha but replaces its colour
                        // with the text colour.
                        drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(filterColorStr), PorterDuff.Mode.SRC_IN));
                    }
                }
            }
            if (uiProperty != null) {
                applyTextStyle(holder);
            }
        } catch (Exception e) {
            ErrorLogHelper.logError(e, new StringBuilder("error while rendering purpose items in Vendor detail screen "), Log.ERROR, "OneTrust");
        }
    }

    @NonNull
    @Override
    public PurposeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PurposeViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ot_vendor_details_purpose_item, parent, false));
    }

    public static final class PurposeViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public PurposeViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.vd_purpose_item);
        }
    }

    /**
     * Precondition: uiProperty is non-null, which onBindViewHolder checks first. Size and text
     * style are applied first; a custom typeface found in the configuration then ends the method,
     * so fontStyle and fontFamily are skipped.
     */
    public void applyTextStyle(@NonNull VendorPurposeAdapter.PurposeViewHolder holder) {
        if (!StringUtils.isNullOrEmpty(uiProperty.textProperty.fontProperty.fontSize)) {
            try {
                // For example, "14" becomes 14f, which setTextSize reads as scaled pixels; a
                // non-numeric value is logged and the size stays unchanged.
                float purposeTextSize = Float.parseFloat(uiProperty.textProperty.fontProperty.fontSize);
                holder.textView.setTextSize(purposeTextSize);

            } catch (NumberFormatException e) {
                OTLogger.log(
                        "OneTrust",
                        Log.ERROR,
                        "Error parsing vendor details font size: " + uiProperty.textProperty.fontProperty.fontSize + ", err: " + e.getMessage());
            }
        }

        if (!StringUtils.isNullOrEmpty(uiProperty.textProperty.textStyle)) {
            TextStyleHelper.applyTextStyle(
                    holder.textView,
                    uiProperty.textProperty.textStyle);
        }

        FontProperty fontProperty = uiProperty.textProperty.fontProperty;
        TextView textView = holder.textView;
        OTConfiguration otConfiguration = this.otConfiguration;

        // A custom font name is used only with a configuration present and a typeface registered
        // under that name; otherwise the method falls through to the family and style logic.
        if (!StringUtils.isNullOrEmpty(fontProperty.customFontName) && otConfiguration != null) {
            Typeface customTypeFaceFromConfig = otConfiguration.getOtTypeFaceMap(fontProperty.customFontName);
            if (customTypeFaceFromConfig != null) {
                textView.setTypeface(customTypeFaceFromConfig);
                return;
            }
        }

        // The style value from fontStyle is applied in both branches below.
        int fontWeight = FontProperty.getTypefaceStyle(textView, fontProperty.fontStyle);

        if (!StringUtils.isNullOrEmpty(fontProperty.fontFamily)) {
            Typeface font = Typeface.create(fontProperty.fontFamily, fontWeight);
            textView.setTypeface(font);
        } else {
            // With no family given, the current typeface is kept and only its style changes.
            Typeface existingTypeface = textView.getTypeface();
            textView.setTypeface(Typeface.create(existingTypeface, fontWeight));
        }
    }
}
