package com.lansano.otpublishers.headless.Internal.Preferences

import android.content.Context
import android.content.SharedPreferences

/** The active profile's preferences in the CMP family of files: "...preference.OT_CMP_USER.<id>". */
open class MultiProfilePreferences(context: Context, base: SharedPreferences, activeProfileId: String?) :
    ProfilePreferences(context, base, activeProfileId, "com.lansano.otpublishers.headless.preference.OT_CMP_USER.")
