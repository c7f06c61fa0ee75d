/*
 * Keeps the IAB TCF and GPP consent values stored in SharedPreferences. A lazily created singleton
 * fills the static list of typed TCF keys on its first request, and clearTcfPreferences later
 * strips each key's type suffix and removes it from the default preferences. buildGppJson works on
 * its own, copying the TCF-EU GPP entries listed in GppSettings into a JSONObject with the getter
 * that each entry's recorded type calls for.
 */
package com.lansano.otpublishers.headless.Internal.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.lansano.otpublishers.headless.Internal.StringUtils;
import com.lansano.otpublishers.headless.gpp.GppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class IabTcfHelper {

    /**
     * The class declares no instance state, so the singleton only guards the one-time setup of the
     * static fields below.
     */
    public static IabTcfHelper instance;

    public static boolean useNonStandardTexts;

    /**
     * Each entry is a preference name plus a .int or .string type suffix. The list stays null
     * until getInstance runs, so clearTcfPreferences needs getInstance to have been called first.
     */
    public static ArrayList<String> tcfKeys;

    /**
     * Synchronized so that concurrent first calls cannot build two instances. Only the first
     * call's flag counts; e.g. getInstance(true) followed by getInstance(false) keeps
     * IABTCF_UseNonStandardTexts in the list.
     */
    public static synchronized IabTcfHelper getInstance(boolean useNonStandardTxt) {

        if (instance == null) {

            useNonStandardTexts = useNonStandardTxt;

            instance = new IabTcfHelper();
            tcfKeys = new ArrayList<>(Arrays.asList(
                    "IABTCF_CmpSdkID.int",
                    "IABTCF_CmpSdkVersion.int",
                    "IABTCF_PolicyVersion.int",
                    "IABTCF_gdprApplies.int",
                    "IABTCF_PublisherCC.string",
                    "IABTCF_PurposeOneTreatment.int",
                    "IABTCF_TCString.string",
                    "IABTCF_VendorConsents.string",
                    "IABTCF_VendorLegitimateInterests.string",
                    "IABTCF_PurposeConsents.string",
                    "IABTCF_PurposeLegitimateInterests.string",
                    "IABTCF_SpecialFeaturesOptIns.string",
                    "IABTCF_PublisherConsent.string",
                    "IABTCF_PublisherLegitimateInterests.string",
                    "IABTCF_PublisherCustomPurposesConsents.string",
                    "IABTCF_PublisherCustomPurposesLegitimateInterests.string",
                    "IABTCF_PublisherRestrictions1.string",
                    "IABTCF_PublisherRestrictions2.string",
                    "IABTCF_PublisherRestrictions3.string",
                    "IABTCF_PublisherRestrictions4.string",
                    "IABTCF_PublisherRestrictions5.string",
                    "IABTCF_PublisherRestrictions6.string",
                    "IABTCF_PublisherRestrictions7.string",
                    "IABTCF_PublisherRestrictions8.string",
                    "IABTCF_PublisherRestrictions9.string",
                    "IABTCF_PublisherRestrictions10.string",
                    "IABTCF_PublisherRestrictions11.string",
                    "IABTCF_DisclosedVendors.string"
            ));

            if (useNonStandardTexts) {
                tcfKeys.add("IABTCF_UseNonStandardTexts.int");
            } else {
                tcfKeys.add("IABTCF_UseNonStandardStacks.int");
            }
        }
        return instance;
    }

    /**
     * An empty key map yields an empty object, and keys whose type is neither int nor string are
     * skipped.
     */
    public static JSONObject buildGppJson(@NonNull Context context, @NonNull SharedPreferences prefs) throws JSONException {

        final JSONObject jsonObject = new JSONObject();

        final HashMap<String, Integer> keyTypesMap = new GppSettings(context).keyTypes;
        if (keyTypesMap.keySet().isEmpty()) return jsonObject;

        final Set<String> keys = keyTypesMap.keySet();

        for (String preferenceKey : keys) {

            if (StringUtils.isNullOrEmpty(preferenceKey)) continue;
            // IABGPP_2_String passes only as an exact match; any other key needs the
            // IABGPP_TCFEU2_ prefix.
            if (!(preferenceKey.startsWith("IABGPP_TCFEU2_") || preferenceKey.equals("IABGPP_2_String")))
                continue;

            // 10 marks an int value, 30 a string value
            final Integer keyType = keyTypesMap.get(preferenceKey);
            if (Objects.equals(keyType, GppSettings.INT)) {
                // Nothing stored still produces an entry, -1 for ints and an empty string for
                // strings.
                jsonObject.put(preferenceKey, prefs.getInt(preferenceKey, -1));
            } else if (Objects.equals(keyType, GppSettings.STRING)) {
                jsonObject.put(preferenceKey, prefs.getString(preferenceKey, ""));
            }
        }

        return jsonObject;
    }

    public static void clearTcfPreferences(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        String replacedKey = "";
        for (String key : tcfKeys) {

            if (key.endsWith(".int")) {
                // E.g. IABTCF_CmpSdkID.int becomes IABTCF_CmpSdkID, the name that is removed.
                replacedKey = key.replace(".int", "");
            } else if (key.endsWith(".string")) {
                replacedKey = key.replace(".string", "");
            }
            editor.remove(replacedKey);
        }
        // Both flag keys are removed by name, so the one getInstance left out of tcfKeys is
        // cleared as well.
        editor.remove("IABTCF_UseNonStandardStacks");
        editor.remove("IABTCF_UseNonStandardTexts");
        editor.apply();
    }
}
