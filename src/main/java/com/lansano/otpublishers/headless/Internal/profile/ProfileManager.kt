package com.lansano.otpublishers.headless.Internal.profile

import android.content.Context
import android.util.Log
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.CmpPreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import java.util.UUID

/**
 * Manages the data-subject profiles whose data lives in their own preference files
 * ("...preference.OT_CMP_USER.<id>" and "...preference.OTT_USER_<id>"): resolves profile ids, gives
 * the generic (default) profile's id, deletes a profile's data and resets the pending profile state.
 */
class ProfileManager(private val context: Context) {

    /** The profile id to use for [activeProfileId], or null when it names no profile (null or blank). */
    fun resolveProfileId(activeProfileId: String?): String? =
        if (activeProfileId.isNullOrBlank()) null else activeProfileId

    /**
     * The id of the generic profile, used while no profile is active. It is created once and kept
     * under OT_GENERIC_PROFILE_IDENTIFIER in the CMP default-user file.
     */
    fun getDefaultProfileId(): String {
        val preferences = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").getPreferences()
        val stored = preferences.getString("OT_GENERIC_PROFILE_IDENTIFIER", null)
        // An empty stored id is treated like none and replaced by a new one.
        if (!stored.isNullOrEmpty()) return stored
        val generated = UUID.randomUUID().toString()
        // apply() updates memory at once, so later calls in this process get the same id even
        // before it reaches disk.
        preferences.edit().putString("OT_GENERIC_PROFILE_IDENTIFIER", generated).apply()
        return generated
    }

    /** Clears the data of profile [profileId] in both profile file families. */
    fun deleteProfile(profileId: String?) {
        // A null or empty id deletes nothing, so the default files are never cleared here.
        if (profileId.isNullOrEmpty()) return
        // clear() empties the profile's file but leaves the file itself in place.
        PreferencesFactory(context, ".OT_CMP_USER.$profileId").getPreferences().edit().clear().apply()
        PreferencesFactory(context, "OTT_USER_$profileId").getPreferences().edit().clear().apply()
        OTLogger.log("ProfileManager", Log.DEBUG, "deleted the data of profile $profileId")
    }

    /** Resets the pending authenticated-consent state of the profile to "0" (nothing to transfer). */
    fun resetProfileState() {
        CmpPreferences(context).saveAuthenticatedConsentConfiguration()
    }
}
