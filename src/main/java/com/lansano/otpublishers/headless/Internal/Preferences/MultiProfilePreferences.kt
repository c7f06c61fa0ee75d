package com.lansano.otpublishers.headless.Internal.Preferences

import android.content.Context
import android.content.SharedPreferences
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.cmp.CmpConfig

/** The active profile's preferences in the CMP family of files: "...preference.OT_CMP_USER.<id>". */
open class MultiProfilePreferences(context: Context, base: SharedPreferences, activeProfileId: String?) :
    ProfilePreferences(context, base, activeProfileId, "com.lansano.otpublishers.headless.preference.OT_CMP_USER.") {

    companion object {
        /**
         * The store the consent data lives in, chosen as ConsentDataManager chooses it: with
         * multi-profile on, the active profile's file, else the CMP default file.
         */
        @JvmStatic
        fun active(context: Context): SharedPreferences {
            val main = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            // With CMP on, the multi-profile flag is read from the CMP default file. Otherwise it
            // is read from the legacy OTT default file.
            val flagStore = if (CmpConfig.isCmpEnabled) main else PreferencesFactory(context, "OTT_DEFAULT_USER").preferences
            if (!PreferenceHelper.getBoolean(false, flagStore, "OT_ENABLE_MULTI_PROFILE")) return main
            // The active profile id is always read from the CMP default file. An empty id falls
            // back to that file itself.
            val activeProfileId = main.getString("OT_ACTIVE_PROFILE_ID", "")
            // With CMP off, the OTT_USER_ family of files is used instead.
            return if (CmpConfig.isCmpEnabled) MultiProfilePreferences(context, main, activeProfileId) else ProfilePreferences(context, main, activeProfileId)
        }
    }
}
