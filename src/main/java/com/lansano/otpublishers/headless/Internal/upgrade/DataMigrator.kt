package com.lansano.otpublishers.headless.Internal.upgrade

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceMigrator
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory

/**
 * Upgrades data kept by the legacy storage layout: the entries of the legacy default-user file
 * ("...preferenceOTT_DEFAULT_USER") that the CMP default-user file ("...preference.OT_CMP_DEFAULT_USER")
 * lacks are copied into it, so the CMP code reads them there.
 */
class DataMigrator(private val context: Context) {

    fun migrate() {
        // The migrator copies in its constructor, so creating it is the whole migration. Running
        // it again copies only keys still missing.
        PreferenceMigrator(
            PreferencesFactory(context, "OTT_DEFAULT_USER").getPreferences(),
            PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").getPreferences()
        )
    }
}
