package com.lansano.otpublishers.headless.Internal.Preferences

import android.content.Context
import android.content.SharedPreferences

/** The CMP profile preferences under the name the group-consent code uses; [MultiProfilePreferences] holds them. */
class CmpMultiProfilePreferences(context: Context, base: SharedPreferences, activeProfileId: String?) :
    MultiProfilePreferences(context, base, activeProfileId)
