package com.lansano.otpublishers.headless.Internal.Preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The preferences of the active profile, kept in that profile's own file ([prefix] + profile id);
 * while no profile is active they are [base]. This one is the OTT family: "...preference.OTT_USER_<id>".
 */
open class ProfilePreferences protected constructor(
    context: Context,
    base: SharedPreferences,
    activeProfileId: String?,
    prefix: String
) : SharedPreferences by (
    if (activeProfileId.isNullOrEmpty()) base
    else context.getSharedPreferences(prefix + activeProfileId, Context.MODE_PRIVATE)
) {
    /**
     * This constructor fixes the OTT prefix. Other families pass their own prefix through the
     * protected one. The file is chosen once, at construction.
     */
    constructor(context: Context, base: SharedPreferences, activeProfileId: String?) :
        this(context, base, activeProfileId, "com.lansano.otpublishers.headless.preference.OTT_USER_")
}
