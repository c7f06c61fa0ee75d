/*
 * Tracks whether consent needs carrying over when an authenticated profile replaces, or returns
 * as, the active profile. It also sends that consent to the server.
 * saveAuthenticatedConsentConfiguration compares the incoming sync parameters with the currently
 * active profile and writes a state of "0", "1" or "2" under
 * OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION. For state "1" it also records the previous profile
 * id in the incoming profile's store. getAuthenticatedConsent and getPreviousConsentIfNeeded read
 * that state and the per-profile stores to build an AuthenticatedConsentFlowStatusData through
 * readConsentFromPreferences. syncAuthenticatedConsent asks shouldSyncConsent to compare it with
 * the server date, posts it, resets the state to "0" and, after a "1" sync, deletes the old
 * profile. The save must run while the old profile is still active and the sync after the switch,
 * because both sides locate their data through OT_ACTIVE_PROFILE_ID.
 */
package com.lansano.otpublishers.headless.Internal.authenticatedconsent

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.lansano.otpublishers.headless.Internal.Helper.LogHelper
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Helper.UserPreferenceSelector
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.BooleanHelper
import com.lansano.otpublishers.headless.Internal.StringUtils
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences
import com.lansano.otpublishers.headless.Internal.profile.ProfileManager
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.lansano.otpublishers.headless.cmp.api.NetworkRequestHandler
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.preference.CmpPreferences
import java.time.Instant
import org.json.JSONException

/**
 * Holds only the Context. Every method reopens its stores and rereads CmpConfig.isCmpEnabled and
 * the multi-profile flag on each call, so a change to either between calls takes effect at once.
 */
class AuthenticatedConsentManager(val context: Context) {

    // Reads the multi-profile flag from the CMP or OTT default-user preferences, depending on CMP mode
    private fun isMultiProfileEnabled(): Boolean {
        // The flag defaults to false when the key is absent, so until it is set every store below
        // is used unwrapped.
        val preferencesFactory = if (CmpConfig.isCmpEnabled)
            PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
        else
            PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        return PreferenceHelper.getBoolean(false, preferencesFactory.getPreferences(), "OT_ENABLE_MULTI_PROFILE")
    }

    /**
     * The state is "1" when a different identifier (ignoring case) arrives while the active
     * profile has a consent date and no sync auth. It is "2" when the same identifier arrives with
     * auth while the stored profile had none and has a consent date. Otherwise it is "0". It is
     * written on every call, so a call that matches no case clears an earlier state.
     */
    fun saveAuthenticatedConsentConfiguration(params: OTSdkParams?) {
        // The name is the prefix joined to the suffix. The CMP name on the next line concatenates
        // to exactly the literal file name used later in this method and in
        // syncAuthenticatedConsent, so all of them open the same file.
        val preferenceConfirmation = context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        val cmpSharedPreferenceConfirmation: SharedPreferences =
            context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)

        // The same three-way choice recurs throughout the class: CMP with multi-profile gives
        // MultiProfilePreferences, multi-profile alone gives ProfilePreferences, and otherwise the
        // raw store is used. The state entry lives in whatever this yields, so the readers must
        // rebuild the wrapper identically to find the same entry.
        val ottPreferences: SharedPreferences =
            if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                // With no active id stored, the empty-string default is passed to the wrapper
                // unchanged.
                val activeprofileId = preferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                MultiProfilePreferences(
                    context,
                    preferenceConfirmation,
                    activeprofileId
                )            }
            else if (isMultiProfileEnabled()) {
                val activeProfileId = preferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                ProfilePreferences(
                    context,
                    preferenceConfirmation,
                    activeProfileId
                )
            }
            else {
                preferenceConfirmation
            }
        val activeProfileSharedPreferences: SharedPreferences =
            if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                val activeprofileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                MultiProfilePreferences(
                    context,
                    cmpSharedPreferenceConfirmation,
                    activeprofileId
                )
            } else if (isMultiProfileEnabled()) {
                val activeProfileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                ProfilePreferences(
                    context,
                    cmpSharedPreferenceConfirmation,
                    activeProfileId
                )
            } else {
                cmpSharedPreferenceConfirmation
            }

        // This stays "0" unless one of the two transfer cases below sets it.
        var configValue = "0"

        val otProfileSyncParams = params?.otProfileSyncParams
        val incomingProfileId = otProfileSyncParams?.identifier
        // All six checks must pass to evaluate any transfer. For example, createProfile and
        // syncProfile true, auth "x" and identifier "B" enter the block, while a missing auth or
        // identifier leaves "0".
        if (params != null && BooleanHelper.isTrue(params.createProfile) && otProfileSyncParams != null &&
            BooleanHelper.isTrue(otProfileSyncParams.syncProfile) &&
            !StringUtils.isNullOrEmpty(otProfileSyncParams.syncProfileAuth) && !StringUtils.isNullOrEmpty(incomingProfileId))
        {
            // This shadows the outer value with the raw CMP default-user store. Its
            // OT_ACTIVE_PROFILE_ID still names the profile being left, because the switch to the
            // incoming profile has not happened yet.
            val activeProfileSharedPreferences =
                context.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                    Context.MODE_PRIVATE
                )

            // The wrapped store of the currently active profile. Without multi-profile it is the
            // raw CMP store, and it becomes the target for the saved previous id below.
            val cmpProfilePreferences: SharedPreferences =
                if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                    val activeprofileId = activeProfileSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                    MultiProfilePreferences(
                        context,
                        activeProfileSharedPreferences,
                        activeprofileId
                    )
                } else if (isMultiProfileEnabled()) {
                    val activeProfileId = activeProfileSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                    ProfilePreferences(
                        context,
                        activeProfileSharedPreferences,
                        activeProfileId
                    )
                } else {
                    activeProfileSharedPreferences
                }
            cmpProfilePreferences.getString("OT_GENERIC_PROFILE_IDENTIFIER", null)
            // The empty default makes the consent-time lookup below skip, so
            // previousProfileConsentTime stays 0 and neither case applies.
            val previousProfileId = activeProfileSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
            
            // A value of 0 means no consent date was found. It blocks both the "1" and the "2"
            // case.
            var previousProfileConsentTime = 0L
            if (!StringUtils.isNullOrEmpty(previousProfileId)) {
                // The profile's own store ("...OT_CMP_USER.<id>" or "...OTT_USER_<id>") holds
                // its consent date.
                val activeProfilePreferenceFactory = PreferencesFactory(context, (if (CmpConfig.isCmpEnabled) ".OT_CMP_USER." else "OTT_USER_") + previousProfileId, null)
                // Example: in CMP mode, id "A" reads the store ".OT_CMP_USER.A", and otherwise
                // "OTT_USER_A". The later consent reads build per-profile store names the same
                // way.
                previousProfileConsentTime = CmpPreferences.LastConsentedDateParser.fromProfilePreferences(activeProfilePreferenceFactory)
                OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                    "Active profile consent time: " + previousProfileConsentTime + " for profile: " + previousProfileId)
            }

            // Example: with previous "A" and a positive time, incoming "b" takes this branch and
            // incoming "a" takes the same-identifier branch below. The explicit null check lets
            // previousProfileId be passed as non-null to the wrappers.
            if (previousProfileConsentTime > 0 && !StringUtils.isNullOrEmpty(
                    previousProfileId
                )
                && previousProfileId != null
                && !otProfileSyncParams.identifier.equals(
                    previousProfileId, ignoreCase = true
                )
            ) {

                // Wrapping the CMP default-user store for the previous id makes the auth read
                // below return that profile's own value rather than the default entry.
                val prevActiveProfileSharedPreferences =
                    context.getSharedPreferences(
                        "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                        Context.MODE_PRIVATE
                    )

                val profileSharedPreference: SharedPreferences = if (CmpConfig.isCmpEnabled &&
                    !StringUtils.isNullOrEmpty(
                        previousProfileId
                    )
                            && isMultiProfileEnabled()
                ) {
                    MultiProfilePreferences(
                        context,
                        prevActiveProfileSharedPreferences,
                        previousProfileId
                    )
                } else if (!StringUtils.isNullOrEmpty(previousProfileId) && isMultiProfileEnabled())
                {
                    ProfilePreferences(
                        context,
                        prevActiveProfileSharedPreferences,
                        previousProfileId
                    )
                } else {
                    prevActiveProfileSharedPreferences
                }
                // A null default means the profile never stored a sync auth.
                val prevActiveProfileSyncProfileAuth =
                    profileSharedPreference.getString("OTT_PROFILE_SYNC_PROFILE_AUTH", null)
                OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                    "Checking previous profile: " + previousProfileId +
                        ", syncProfileAuth: " + prevActiveProfileSyncProfileAuth)
                // Only a profile without auth hands its consent to the incoming one. A profile
                // that already synced keeps its own consent, and the state remains "0".
                if (StringUtils.isNullOrEmpty(prevActiveProfileSyncProfileAuth)) {
                    // Previous profile did NOT sync
                    configValue = "1"

                    // Save the previous profile ID for later use in consent sync, in the store of the incoming
                    // profile: the sync reads it once the start has made that profile the active one
                    val incomingProfilePreferences = if (!isMultiProfileEnabled()) cmpProfilePreferences else if (CmpConfig.isCmpEnabled) MultiProfilePreferences(context, activeProfileSharedPreferences, incomingProfileId) else ProfilePreferences(context, activeProfileSharedPreferences, incomingProfileId)
                    // The key is read by getPreviousConsentIfNeeded. It is removed only by
                    // syncAuthenticatedConsent after a successful "1" sync.
                    incomingProfilePreferences.edit().putString("OT_PREVIOUS_PROFILE_ID_FOR_CONSENT_SYNC", previousProfileId).apply()
                    OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                        "Storing previous profile ID for consent sync: $previousProfileId")
                } else {
                    // Previous profile DID sync → Do not proceed
                    OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                        "Previous profile has sync auth, skipping transfer")
                }
            }

            // Handle case where same incoming DSID matches existing one, has no sync auth, and has consent
            if (previousProfileConsentTime > 0 && !StringUtils.isNullOrEmpty(previousProfileId) &&
                otProfileSyncParams.identifier.equals(previousProfileId, ignoreCase = true)
            ) {
                // This is reached only when the identifier matches the active profile ignoring
                // case. The auth read below therefore comes from that same profile's stored entry.
                val prevActiveProfileSharedPreferences =
                    context.getSharedPreferences(
                        "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                        Context.MODE_PRIVATE
                    )

                val profileSharedPreference: SharedPreferences = if (CmpConfig.isCmpEnabled &&
                    !StringUtils.isNullOrEmpty(
                        previousProfileId
                    )
                            && isMultiProfileEnabled()
                ) {
                    MultiProfilePreferences(
                        context,
                        prevActiveProfileSharedPreferences,
                        previousProfileId
                    )
                } else if (!StringUtils.isNullOrEmpty(previousProfileId) && isMultiProfileEnabled())
                {
                    ProfilePreferences(
                        context,
                        prevActiveProfileSharedPreferences,
                        previousProfileId
                    )
                } else {
                    prevActiveProfileSharedPreferences
                }

                // The incoming params already passed the auth check at the top. An empty stored
                // auth therefore means this profile gained auth since it was last saved, which is
                // what the "2" state marks.
                val prevActiveProfileSyncProfileAuth =
                    profileSharedPreference.getString("OTT_PROFILE_SYNC_PROFILE_AUTH", null)
                OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                    "Checking same DSID scenario: " + previousProfileId +
                        ", previous syncProfileAuth: " + prevActiveProfileSyncProfileAuth)
                // A non-empty stored auth leaves "0", since this profile has already synced.
                if (StringUtils.isNullOrEmpty(prevActiveProfileSyncProfileAuth)) {
                    // Same DSID now has syncProfileAuth - TRIGGER FOR CONSENT UPDATE
                    configValue = "2"
                    OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                        "Same DSID now with sync auth - AUTHENTICATED_USER_PROFILE_UPDATE")
                }
            }
        }

        OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
            "saveOTSDKAuthenticatedConsentConfiguration = $configValue")

        // apply() updates the in-memory store at once and writes to disk in the background. That
        // lets a read later in the same process see the new state.
        ottPreferences.edit()
            .putString("OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION", configValue).apply()
    }

    /**
     * Returns a record only for state "2". For "1" the previous profile's data comes from
     * getPreviousConsentIfNeeded instead, and "0" or any other value gives null.
     */
    fun getAuthenticatedConsent(): AuthenticatedConsentFlowStatusData? {
        val preferenceConfirmation = context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        val cmpSharedPreferenceConfirmation: SharedPreferences =
            context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)

        val ottPreferences: SharedPreferences =
            if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                val activeprofileId = preferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                MultiProfilePreferences(
                    context,
                    preferenceConfirmation,
                    activeprofileId
                )            }
            else if (isMultiProfileEnabled()) {
                val activeProfileId = preferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                ProfilePreferences(
                    context,
                    preferenceConfirmation,
                    activeProfileId
                )
            }
            else {
                preferenceConfirmation
            }
        val activeProfileSharedPreferences: SharedPreferences =
            if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                val activeprofileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                MultiProfilePreferences(
                    context,
                    cmpSharedPreferenceConfirmation,
                    activeprofileId
                )
            } else if (isMultiProfileEnabled()) {
                val activeProfileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                ProfilePreferences(
                    context,
                    cmpSharedPreferenceConfirmation,
                    activeProfileId
                )
            } else {
                cmpSharedPreferenceConfirmation
            }

        // Read from the same wrapped OTT store that the save wrote to. A missing entry reads as
        // "0".
        val authenticatedConsentStatusConfiguration =
            ottPreferences.getString("OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION", "0")
        LogHelper.log("getOTSDKAuthenticatedConsentConfiguration = ",Log.DEBUG,authenticatedConsentStatusConfiguration,"authenticatedConsentFlow")
        if (authenticatedConsentStatusConfiguration != null && "2".equals(
                authenticatedConsentStatusConfiguration, ignoreCase = true
            )
        ) {
            // For "2" the consent comes from the active profile's own store (the CMP default-user
            // store without multi-profile), because the profile is the same one that is active now.
            val activeProfileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
            // Example: with multi-profile on, CMP on and active id "A", the factory opens
            // ".OT_CMP_USER.A". With multi-profile off or no active id, it falls back to the
            // two-argument factory for ".OT_CMP_DEFAULT_USER".
            val activeProfileFactory = if (isMultiProfileEnabled() && !StringUtils.isNullOrEmpty(activeProfileId)) PreferencesFactory(context, (if (CmpConfig.isCmpEnabled) ".OT_CMP_USER." else "OTT_USER_") + activeProfileId, null) else PreferencesFactory(context,".OT_CMP_DEFAULT_USER")
            // Returns null when that store lacks a consent string or has a zero date.
            return readConsentFromPreferences(activeProfileFactory)
        } else {
            return null
        }
    }

    /**
     * Get previous profile consent data if needed
     */
    fun getPreviousConsentIfNeeded(prevCosentedProfileData: AuthenticatedConsentFlowStatusData?): AuthenticatedConsentFlowStatusData? {
        // A non-null argument is returned unchanged. A lookup happens only when the argument is
        // null and the state is "1"; for "0", "2" or any other value the argument is returned as
        // it came.
        val ottDefaultPreferences =
            context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        val cmpSharedPreferenceConfirmation = context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)

        // This is the same wrapped OTT store that the save writes the state to, so the value read
        // below is the one it set.
        val preferenceConfirmation: SharedPreferences =
            if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                val activeprofileId = ottDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                MultiProfilePreferences(
                    context,
                    ottDefaultPreferences,
                    activeprofileId
                )            }
            else if (isMultiProfileEnabled()) {
                val activeProfileId = ottDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                ProfilePreferences(
                    context,
                    ottDefaultPreferences,
                    activeProfileId
                )
            }
            else {
                ottDefaultPreferences
            }

        val activeProfileSharedPreferences: SharedPreferences =
            if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                val activeprofileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                MultiProfilePreferences(
                    context,
                    cmpSharedPreferenceConfirmation,
                    activeprofileId
                )
            } else if (isMultiProfileEnabled()) {
                val activeProfileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                ProfilePreferences(
                    context,
                    cmpSharedPreferenceConfirmation,
                    activeProfileId
                )
            } else {
                cmpSharedPreferenceConfirmation
            }

        // The state is read here but not reset; syncAuthenticatedConsent does the reset.
        val authenticatedConsentStatusConfiguration =
            preferenceConfirmation.getString("OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION", "0")
        LogHelper.log("getOTSDKAuthenticatedConsentConfiguration = ",Log.DEBUG,authenticatedConsentStatusConfiguration,"authenticatedConsentFlow")

        // Starts from the caller's record so that every path other than the "1" lookup returns it
        // unchanged.
        var previousProfileConsentData: AuthenticatedConsentFlowStatusData? = prevCosentedProfileData

        // If prevCosentedProfileData is null and config is 1, fetch previous profile consent data for consent sync
        if (prevCosentedProfileData == null && "1".equals(authenticatedConsentStatusConfiguration, ignoreCase = true)) {
            OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                "GENERIC_USER_PROFILE_UPDATE detected, fetching previous profile consent data")

            // Example: the save ran with "A" active and incoming "B", and stored "A" under B's
            // wrapper. After the switch the active id is "B", so this wrapper finds "A".
            val syncSharedPreferences: SharedPreferences =
                if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                    val activeprofileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                    MultiProfilePreferences(
                        context,
                        cmpSharedPreferenceConfirmation,
                        activeprofileId
                    )
                } else if (isMultiProfileEnabled()) {
                    val activeProfileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                    ProfilePreferences(
                        context,
                        cmpSharedPreferenceConfirmation,
                        activeProfileId
                    )
                } else {
                    cmpSharedPreferenceConfirmation
                }

            // A null default sends an absent key to the else branch.
            val previousProfileIdForSync = syncSharedPreferences.getString("OT_PREVIOUS_PROFILE_ID_FOR_CONSENT_SYNC", null)
            if (!StringUtils.isNullOrEmpty(previousProfileIdForSync)) {
                OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                    "Fetching consent data from previous profile: $previousProfileIdForSync")

                // Reads the saved profile's own store, in the same way the consent time was read
                // when the state was set. The result can still be null if that store has no
                // consent string or no date.
                val prevProfilePreferenceFactory = PreferencesFactory(context, (if (CmpConfig.isCmpEnabled) ".OT_CMP_USER." else "OTT_USER_") + previousProfileIdForSync, null)
                // Reads the profile's own store, not the default-user one, using the per-profile
                // name built the same way as in the save.
                previousProfileConsentData = readConsentFromPreferences(prevProfilePreferenceFactory)

                if (previousProfileConsentData != null) {
                    OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                        "Retrieved consent data from previous profile - timestamp: ${previousProfileConsentData.timeStamp}")
                } else {
                    LogHelper.log("No consent data found in previous profile: ",Log.DEBUG,previousProfileIdForSync,"authenticatedConsentFlow")
                }
            } else {
                OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                    "No previous profile ID stored for consent sync")
                previousProfileConsentData = null
            }
        }

        // May still be null, and shouldSyncConsent treats a null record as no sync.
        return previousProfileConsentData
    }

    /**
     * Sync authenticated consent to server if conditions are met
     * @return true if consent was synced, false otherwise
     */
    fun syncAuthenticatedConsent(prevCosentedProfileData: AuthenticatedConsentFlowStatusData?, currentServerConsentDate: String?): Boolean {
        // Becomes true only after shouldSyncConsent approves and callSaveConsentSynchronous
        // returns. An exception from that call leaves the method before the state reset.
        var shouldSync = false

        val ottDefaultPreferences =
            context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + "OTT_DEFAULT_USER", Context.MODE_PRIVATE)
        val cmpSharedPreferenceConfirmation = context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)

        val preferenceConfirmation: SharedPreferences =
            if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                val activeprofileId = ottDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                MultiProfilePreferences(
                    context,
                    ottDefaultPreferences,
                    activeprofileId
                )            }
            else if (isMultiProfileEnabled()) {
                val activeProfileId = ottDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID", "")
                ProfilePreferences(
                    context,
                    ottDefaultPreferences,
                    activeProfileId
                )
            }
            else {
                ottDefaultPreferences
            }

        val activeProfileSharedPreferences: SharedPreferences =
            if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()) {
                val activeprofileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                MultiProfilePreferences(
                    context,
                    cmpSharedPreferenceConfirmation,
                    activeprofileId
                )
            } else if (isMultiProfileEnabled()) {
                val activeProfileId = cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                ProfilePreferences(
                    context,
                    cmpSharedPreferenceConfirmation,
                    activeProfileId
                )
            } else {
                cmpSharedPreferenceConfirmation
            }

        // Captured before the reset below, so the cleanup check still sees "1" after the stored
        // value becomes "0".
        val authenticatedConsentStatusConfiguration =
            preferenceConfirmation.getString("OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION", "0")
        LogHelper.log("getOTSDKAuthenticatedConsentConfiguration = ",Log.DEBUG,authenticatedConsentStatusConfiguration,"authenticatedConsentFlow")

        // Get the correct previous profile consent data
        val prevCosentedProfileDataCorrected = getPreviousConsentIfNeeded(prevCosentedProfileData = prevCosentedProfileData)

        // shouldSyncConsent reads the state itself through UserPreferenceSelector, so it must run
        // before the reset. Afterwards it would always see "0" and return false.
        if (shouldSyncConsent(prevCosentedProfileData= prevCosentedProfileDataCorrected, currentServerConsentDate = currentServerConsentDate)) {
            val networkRequestHandler = NetworkRequestHandler(context)
            // Sends the corrected record under "SYNC_PROFILE" and the configured environment. The
            // call blocks until it returns.
            networkRequestHandler.callSaveConsentSynchronous(
                "SYNC_PROFILE",
                CmpConfig.environment,
                prevCosentedProfileDataCorrected,
                false,
                null,
                null
            )
            shouldSync = true
        }
        // Reset whether or not a sync happened, so one failed comparison ends the flow until the
        // next save. Without a sync, the stored previous id is left in place.
        val configValue = "0"
        OTLogger.log("authenticatedConsentFlow", Log.DEBUG, "saveOTSDKAuthenticatedConsentConfiguration = " + configValue)

        preferenceConfirmation.edit()
            .putString("OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION", configValue).apply()

        // If consent was synced in the GENERIC_USER_PROFILE_UPDATE scenario (configuration "1"),
        // mark the OLD profile for deletion and clean up the stored previous profile ID
        if (shouldSync && "1".equals(authenticatedConsentStatusConfiguration, ignoreCase = true)) {
            // The deletion marker goes into the default-user store of the current mode, CMP or
            // OTT.
            val cmpPreferenceFactory = if (CmpConfig.isCmpEnabled)
                PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
            else
                PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)

            val cmpSharedPreferenceConfirmation = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)

            // Built the same way as in getPreviousConsentIfNeeded, so it reaches the same entry
            // for the now-active profile.
            val syncSharedPreferences: SharedPreferences =
                if (CmpConfig.isCmpEnabled && isMultiProfileEnabled()
                ) {
                    val activeprofileId =
                        cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeprofileId")
                    MultiProfilePreferences(
                        context,
                        cmpSharedPreferenceConfirmation,
                        activeprofileId
                    )
                } else if (isMultiProfileEnabled()) {
                    val activeProfileId =
                        cmpSharedPreferenceConfirmation.getString("OT_ACTIVE_PROFILE_ID", "")
                    ProfilePreferences(
                        context,
                        cmpSharedPreferenceConfirmation,
                        activeProfileId
                    )
                } else {
                    cmpSharedPreferenceConfirmation
                }


            // Get the previous profile ID that was synced (used for consent sync)
            val previousProfileIdForSync = syncSharedPreferences.getString("OT_PREVIOUS_PROFILE_ID_FOR_CONSENT_SYNC", null)

            if (!StringUtils.isNullOrEmpty(previousProfileIdForSync)) {
                // Mark the old profile for deletion and delete it immediately
                if (previousProfileIdForSync != null && !StringUtils.isNullOrEmpty(previousProfileIdForSync)) {
                    // Records the old id under OT_MULTI_PROFILE_DELETE_ID before the immediate
                    // delete below.
                    cmpPreferenceFactory.getPreferences().edit()
                        .putString("OT_MULTI_PROFILE_DELETE_ID", previousProfileIdForSync).apply()
                }
                LogHelper.log("Marking previous profile for deletion: ",Log.DEBUG,previousProfileIdForSync,"authenticatedConsentFlow")

                // Clean up the temporary stored previous profile ID
                syncSharedPreferences
                    .edit()
                    .remove("OT_PREVIOUS_PROFILE_ID_FOR_CONSENT_SYNC")
                    .apply()

                // Delete the old profile data immediately
                try {
                    // Only a JSONException is caught and logged. The previous-id key has already
                    // been removed by then, whatever the outcome of the delete.
                    val profileManager = ProfileManager(context)
                    profileManager.deleteProfile(previousProfileIdForSync)
                } catch (e: JSONException) {
                    LogHelper.log("Failed to delete previous profile: ",Log.ERROR,previousProfileIdForSync,"authenticatedConsentFlow")
                }
            }
        }

        // True means a consent record was sent to the server during this call.
        return shouldSync
    }

    /**
     * Returns true only for state "1" or "2" with a non-null record whose timestamp is strictly
     * later than the server's.
     */
    @Suppress("NestedBlockDepth")
    fun shouldSyncConsent(prevCosentedProfileData: AuthenticatedConsentFlowStatusData?, currentServerConsentDate: String?): Boolean {
        // The state is read from the profile-wrapped OTT default-user store it is written to.
        val ottDefaultPreferences = PreferencesFactory(context, "OTT_DEFAULT_USER")
        PreferencesFactory(context, ".OT_CMP_DEFAULT_USER")

        // A missing entry reads as "0", which returns false before any date is parsed.
        val authenticatedConsentStatusConfiguration =
            UserPreferenceSelector(context).preferences.getString("OT_SDK_AUTHENTICATED_CONSENT_CONFIGURATION", "0")
        LogHelper.log("getOTSDKAuthenticatedConsentConfiguration = ",Log.DEBUG,authenticatedConsentStatusConfiguration,"authenticatedConsentFlow")
        // For "0" or null the method returns at once, and the record and date are not examined.
        if (authenticatedConsentStatusConfiguration == null || "0".equals(
                authenticatedConsentStatusConfiguration, ignoreCase = true
            )
        ) {
            return false
        } else {
            // Any other value, such as "3", or a null record falls through to false.
            if (prevCosentedProfileData != null && ("1".equals(
                    authenticatedConsentStatusConfiguration,
                    ignoreCase = true
                ) || "2".equals(
                    authenticatedConsentStatusConfiguration,
                    ignoreCase = true
                ))
            ) {
                // Convert currentServerConsentDate from String to epoch milliseconds
                var currentServerConsentTimestamp = 0L
                // Below API 26, or with no date, the server timestamp stays 0, so any positive
                // record timestamp triggers a sync. Text that is not an ISO-8601 instant makes
                // Instant.parse throw, and this method does not catch it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !StringUtils.isNullOrEmpty(
                        currentServerConsentDate
                    )
                ) {
                    val instant = Instant.parse(currentServerConsentDate)
                    currentServerConsentTimestamp = instant.toEpochMilli()
                }
                // The comparison is strict. A record at 5000 against a server at 5000 gives false,
                // while 5001 gives true.
                val shouldTriggerSync =
                    prevCosentedProfileData.timeStamp > currentServerConsentTimestamp
                OTLogger.log("authenticatedConsentFlow", Log.DEBUG,
                    "Date comparison - Previous consent timestamp: ${prevCosentedProfileData.timeStamp}" +
                        ", Current server consent timestamp: ${currentServerConsentTimestamp}, Trigger sync: $shouldTriggerSync")

                if (shouldTriggerSync) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Exposed statically so that callers can read a profile store without creating a manager.
     */
    companion object {
        /**
         * Lets Java callers invoke the method as a static member of this class.
         */
        @JvmStatic
        fun readConsentFromPreferences(preferencesFactory: PreferencesFactory): AuthenticatedConsentFlowStatusData? {
            // The factory decides which store is opened, whether the default-user store or one per
            // profile.
            val prefs = preferencesFactory.getPreferences()

            // Read OTT consent first (short-circuit if missing or empty)
            val otConsentStr = prefs.getString("OT_CMP_OT_CONSENT_STR", "")
            if (StringUtils.isNullOrEmpty(otConsentStr)) {
                return null
            }

            // Read timestamp using the existing parser
            val timeStamp = CmpPreferences.LastConsentedDateParser.fromProfilePreferences(preferencesFactory)
            // If timestamp is 0, it's not a valid consent record
            if (timeStamp == 0L) {
                // A consent string without a date is treated as no record, so callers never
                // receive a zero timestamp.
                return null
            }

            // Read AC/TC/GPP, substituting empty strings where missing
            var iabTcString = prefs.getString("IABGPP_2_String", "")
            // The GPP section string is preferred. For example, when both are set the GPP value is
            // used, and when it is empty the TCF string is used.
            if (iabTcString.isNullOrEmpty()) {
                iabTcString = prefs.getString("IABTCF_TCString", "")
            }
            // A null or empty result from both keys becomes "", so the record never carries null.
            if (StringUtils.isNullOrEmpty(iabTcString)) {
                iabTcString = ""
            }

            // The GPP header string is read on its own and normalised to "" when missing.
            var gppString = prefs.getString("IABGPP_HDR_GppString", "")
            if (StringUtils.isNullOrEmpty(gppString)) {
                gppString = ""
            }

            // The additional-consent string is normalised the same way.
            var gacString = prefs.getString("IABTCF_AddtlConsent", "")
            if (StringUtils.isNullOrEmpty(gacString)) {
                gacString = ""
            }

            // The arguments are given in constructor order: consent string, TC or section string,
            // GPP header, additional consent, then the non-zero timestamp.
            return AuthenticatedConsentFlowStatusData(
                otConsentStr.orEmpty(),
                iabTcString.orEmpty(),
                gppString.orEmpty(),
                gacString.orEmpty(),
                timeStamp
            )
        }
    }

}
