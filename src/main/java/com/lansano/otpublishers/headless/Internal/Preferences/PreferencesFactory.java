/*
 * Opens an SDK preference file named by a fixed prefix plus the caller's suffix, once per
 * instance, and hands that same file out on every call.
 */
package com.lansano.otpublishers.headless.Internal.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Opens one of the SDK's preference files: "com.lansano.otpublishers.headless.preference" followed by the given
 * name (e.g. ".OT_CMP_DEFAULT_USER" or "OTT_DEFAULT_USER").
 */
public class PreferencesFactory {

    private final SharedPreferences sharedPreferences;

    public PreferencesFactory(@NonNull Context context, @Nullable String name) {
        this(context, name, Context.MODE_PRIVATE);
    }

    public PreferencesFactory(@NonNull Context context, @Nullable String name, @Nullable Integer mode) {
        // No separator is added, so ".OT_CMP_DEFAULT_USER" and "OTT_DEFAULT_USER" name different
        // files; a null name falls back to the bare prefix and a null mode to private mode.
        sharedPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + (name == null ? "" : name),
                mode == null ? Context.MODE_PRIVATE : mode);
    }

    @NonNull
    public SharedPreferences getPreferences() {
        return sharedPreferences;
    }
}
