/*
 * Picks the SharedPreferences store that holds the current user's consent data and writes the
 * interaction type there. The choice depends on CmpConfig.isCmpEnabled and an
 * OT_ENABLE_MULTI_PROFILE flag. Profile-backed stores are built from the default user file and the
 * active profile id kept in that same file.
 */
package com.lansano.otpublishers.headless.Internal.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory;
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences;
import com.lansano.otpublishers.headless.cmp.CmpConfig;

public final class UserPreferenceSelector {

    /**
     * Set in the constructor and never replaced, so saveInteractionType writes to the profile
     * store whenever a profile branch was chosen.
     */
    public final SharedPreferences preferences;

    // Uses the active profile's preferences when multi-profile is enabled, otherwise the default user preferences.
    public UserPreferenceSelector(@NonNull Context context) {
        SharedPreferences ottDefaultSharedPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);

        // The multi-profile wrapper is used only when CMP is enabled and the flag is set in the
        // .OT_CMP_DEFAULT_USER store.
        if (CmpConfig.isCmpEnabled && PreferenceHelper.getBoolean(false, new PreferencesFactory(context,
                ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
                .getPreferences(), "OT_ENABLE_MULTI_PROFILE")) {

            // A missing id is read as an empty string and is still passed to the wrapper.
            String activeProfileId = ottDefaultSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "");
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeProfileId);

            preferences = new MultiProfilePreferences(context, ottDefaultSharedPreferences, activeProfileId);
        } else if (PreferenceHelper.getBoolean(false, new PreferencesFactory(context,
                CmpConfig.isCmpEnabled ? ".OT_CMP_DEFAULT_USER" : "OTT_DEFAULT_USER",
                Context.MODE_PRIVATE)
                .getPreferences(), "OT_ENABLE_MULTI_PROFILE")) {
            String activeProfileId = ottDefaultSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "");

            preferences = new ProfilePreferences(context, ottDefaultSharedPreferences, activeProfileId);
        } else {
            preferences = ottDefaultSharedPreferences;
        }
    }

    public void saveInteractionType(@NonNull String interactionType) {
        // apply returns before the write reaches disk.
        preferences.edit().putString("INTERACTION_TYPE", interactionType).apply();
    }

}
