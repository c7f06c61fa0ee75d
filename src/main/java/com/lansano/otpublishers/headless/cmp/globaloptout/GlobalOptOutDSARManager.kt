package com.lansano.otpublishers.headless.cmp.globaloptout

import android.content.Context
import android.content.SharedPreferences
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences

/**
 * The global opt-out (DSAR) state. Its companion, [DsarHelper], keeps the flag that says whether
 * the opt-out UI should be offered (OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI) in the active profile's
 * CMP preferences.
 */
internal class GlobalOptOutDSARManager {

    companion object DsarHelper {

        /** The preferences holding the global opt-out state: the active profile's CMP store. */
        @JvmStatic
        fun getSharedPreference(context: Context): SharedPreferences = MultiProfilePreferences.active(context)

        @JvmStatic
        fun setShouldShowGlobalOptOutUi(context: Context, shouldShow: Boolean) {
            getSharedPreference(context).edit().putBoolean("OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI", shouldShow).apply()
        }

        /** This helper, under the name some callers use. */
        @JvmStatic
        val dsarHelper: DsarHelper
            get() = this
    }
}
