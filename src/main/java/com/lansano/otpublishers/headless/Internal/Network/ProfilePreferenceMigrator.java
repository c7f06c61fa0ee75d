/*
 * Decides whether the consent banner has to be shown, and keeps the per-profile preference files
 * filled from the default-user file. The constructor and hasIdentifiedReceipts both pick a target
 * file from CmpConfig.isCmpEnabled and the OT_ENABLE_MULTI_PROFILE flag. They resolve the active
 * profile id through ProfileManager and pass the source and target files to PreferenceMigrator.
 * shouldShowBanner is the public entry point: when profile sync is configured it asks
 * hasValidIdentifier first, and otherwise returns the inverse of hasIdentifiedReceipts. Apart from
 * the stored Context, all state lives in SharedPreferences files, which are reopened on every
 * call.
 */
package com.lansano.otpublishers.headless.Internal.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lansano.otpublishers.headless.Internal.Helper.ErrorLogHelper;
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper;
import com.lansano.otpublishers.headless.Internal.JsonUtils;
import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceMigrator;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory;
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences;
import com.lansano.otpublishers.headless.Internal.StringUtils;
import com.lansano.otpublishers.headless.Internal.profile.ProfileManager;
import com.lansano.otpublishers.headless.Public.DataModel.OTProfileSyncParams;
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams;
import com.lansano.otpublishers.headless.cmp.CmpConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfilePreferenceMigrator {
    /**
     * Kept for later calls, which reopen the preference files each time instead of caching them.
     */
    public final Context context;


    /**
     * Runs the migration once here, so building this object already fills the active profile's
     * preference file.
     */
    public ProfilePreferenceMigrator(@NonNull final Context context) {
        this.context = context;

        // This default-user file is the migration source and holds OT_ACTIVE_PROFILE_ID. It is
        // opened under the same name whether CMP is enabled or not.
        SharedPreferences otSharedPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);

        // get default profile preference
        if (CmpConfig.isCmpEnabled) {
            // The CMP settings live in a file opened through PreferencesFactory, separate from the
            // default-user file read above.
            SharedPreferences otPreferenceManager = new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();

            // When CMP is enabled and its multi-profile flag is set, the migration targets the
            // OT_CMP_USER. file, and the early return skips the second branch.
            if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")) {
                String activeProfileId = otSharedPreferences.getString("OT_ACTIVE_PROFILE_ID","");

                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeProfileId);

                StringBuilder userProfilePrefNameAlt = new StringBuilder("com.lansano.otpublishers.headless.preference.OT_CMP_USER.");
                ProfileManager profileManager = new ProfileManager(context);
                // When ProfileManager cannot resolve the active id (a null result), its default
                // profile id is used instead. For example, a resolved id abc gives the file
                // com.lansano.otpublishers.headless.preference.OT_CMP_USER.abc.
                String profileId = profileManager.resolveProfileId(activeProfileId);
                if (profileId == null) {
                    profileId = profileManager.getDefaultProfileId();
                }
                userProfilePrefNameAlt.append(profileId);

                SharedPreferences multiProfileUiPrefs = context.getSharedPreferences(userProfilePrefNameAlt.toString(), Context.MODE_PRIVATE);

                // PreferenceMigrator is built only for its effect; the instance is not kept.
                new PreferenceMigrator(otSharedPreferences, multiProfileUiPrefs);
                return;
            }
        }
        // With CMP enabled, this reopens the CMP file whose flag was just found false, so in
        // practice this branch migrates only when CMP is disabled and the OTT_DEFAULT_USER flag is
        // set.
        SharedPreferences otPreferenceManager = CmpConfig.isCmpEnabled ? new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
                : new PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();

        if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")) {
            String activeProfileId = otSharedPreferences.getString("OT_ACTIVE_PROFILE_ID","");

            // The non-CMP target name puts the profile id straight after OTT_USER_ with no dot,
            // for example ...OTT_USER_abc.
            StringBuilder userProfilePrefNameAlt = new StringBuilder("com.lansano.otpublishers.headless.preference.OTT_USER_");
            ProfileManager profileManager = new ProfileManager(context);
            String profileId = profileManager.resolveProfileId(activeProfileId);
            if (profileId == null) {
                profileId = profileManager.getDefaultProfileId();
            }
            userProfilePrefNameAlt.append(profileId);

            SharedPreferences multiProfileUiPrefsOld = context.getSharedPreferences(userProfilePrefNameAlt.toString(), Context.MODE_PRIVATE);
            new PreferenceMigrator(otSharedPreferences, multiProfileUiPrefsOld);
        }


    }

    /**
     * Returns true when the banner has to be shown. Profile sync counts only when getSyncProfile
     * parses as true, ignoring case (so TRUE passes but yes does not), and an auth value is
     * present. In that case a valid identifier suppresses the banner. In every other case the
     * result is the inverse of hasIdentifiedReceipts.
     */
    public boolean shouldShowBanner(@NonNull final OTSdkParams otSdkParams,
                                    @NonNull final SharedPreferences sharedPreferences) {

        final OTProfileSyncParams params = otSdkParams.getOtProfileSyncParams();
        if (params != null && !StringUtils.isNullOrEmpty(params.getSyncProfile()) &&
                Boolean.parseBoolean(params.getSyncProfile()) && !StringUtils.isNullOrEmpty(params.getSyncProfileAuth())) {
            // A false answer here decides nothing; control falls through to the
            // identified-receipts check below.
            boolean shouldCallConsentEndpoint = hasValidIdentifier(sharedPreferences);
            // if we have valid identifier do not force show banner.
            if (shouldCallConsentEndpoint) return false;
        }

        // The caller's sharedPreferences go on to hasIdentifiedReceipts, where they supply the
        // create-profile and data-subject values.
        return !hasIdentifiedReceipts(sharedPreferences);
    }

    // resolves the active profile preferences and checks whether a consent profile is to be created
    private boolean hasValidIdentifier(@NonNull SharedPreferences sharedPreferences) {

        // Create default pref file to check the active profile enable multi profile or not
        SharedPreferences otSharedPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
        // The caller's preferences are replaced at once, so the values read below come from the
        // default-user file or from a profile wrapper around it, never from the argument.
        sharedPreferences = otSharedPreferences;

        // check if the multi profile preference is enable or not.
        boolean cmpMultiProfile = false;
        if (CmpConfig.isCmpEnabled) {
            SharedPreferences otPreferenceManager = new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();
            if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")){
                cmpMultiProfile = true;
                String activeProfileId = otSharedPreferences.getString("OT_ACTIVE_PROFILE_ID","");
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeProfileId);
                // MultiProfilePreferences wraps the default file together with the active profile
                // id; unlike the constructor, no ProfileManager lookup happens here.
                sharedPreferences = new MultiProfilePreferences(context, otSharedPreferences, activeProfileId);
            }
        }
        // Skipped after the CMP multi-profile case, so only one wrapper is chosen. Otherwise the
        // default file stays in use unless the flag that applies selects ProfilePreferences.
        if (!cmpMultiProfile) {
            // get default profile preference
            SharedPreferences otPreferenceManager = CmpConfig.isCmpEnabled ? new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
                    : new PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();
            if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")){
                String activeProfileId = otSharedPreferences.getString("OT_ACTIVE_PROFILE_ID","");
                // ProfilePreferences is the non-CMP wrapper, built from the same default file and
                // active profile id.
                sharedPreferences = new ProfilePreferences(context, otSharedPreferences, activeProfileId);
            }
        }

        // A missing or empty value keeps the result false, and the data-subject type is then never
        // read.
        final String createProfileString = sharedPreferences.getString("OTT_CREATE_CONSENT_PROFILE_STRING", null);
        boolean shouldCallConsentEndpoint = false;
        if (!StringUtils.isNullOrEmpty(createProfileString)) {
            shouldCallConsentEndpoint = Boolean.parseBoolean(createProfileString);
            // A missing type defaults to 1, so a stored true with no type still yields false,
            // while true with type 2 yields true.
            final int dataSubject = sharedPreferences.getInt("OTT_DATA_SUBJECT_IDENTIFIER_TYPE", 1);
            // Do not call consent endpoint for identifier type 1.
            if (shouldCallConsentEndpoint && dataSubject == 1) return false;
        }

        // Any text other than true, in any letter case, also ends here as false.
        return shouldCallConsentEndpoint;

    }



    /**
     * Checks whether identified receipts are allowed by the consent integration data
     * and a consent profile is to be created for the user.
     *
     * @param userSharedPreferences shared preferences object of the user
     * @return true if the banner does not need to be shown.
     */
    private boolean hasIdentifiedReceipts(@NonNull SharedPreferences userSharedPreferences) {

        // Create default pref file to check the active profile enable multi profile or not
        SharedPreferences otSharedPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
        // Starts as the default-user file and is swapped for a profile wrapper below; this is the
        // file the consent integration data is read from.
        SharedPreferences profilePreferences = otSharedPreferences;

        // check if the multi profile preference is enable or not.
        boolean cmpMultiProfile = false;
        // Repeats the wrapper choice made in hasValidIdentifier, because this method reads through
        // its own copy.
        if (CmpConfig.isCmpEnabled) {
            SharedPreferences otPreferenceManager = new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();
            if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")){
                cmpMultiProfile = true;
                String activeProfileId = otSharedPreferences.getString("OT_ACTIVE_PROFILE_ID","");
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeProfileId);
                profilePreferences = new MultiProfilePreferences(context, otSharedPreferences, activeProfileId);
            }
        }
        if (!cmpMultiProfile) {
            // get default profile preference
            SharedPreferences otPreferenceManager = CmpConfig.isCmpEnabled ? new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
                    : new PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();
            if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")){
                String activeProfileId = otSharedPreferences.getString("OT_ACTIVE_PROFILE_ID","");
                profilePreferences = new ProfilePreferences(context, otSharedPreferences, activeProfileId);
            }
        }

        // start auto migration from old user preference to new each time before showing banner/pc

        // migration -start

        // The default-user file the constructor migrates from: it holds the data and the active profile id
        SharedPreferences cmpDefaultPreferences = otSharedPreferences;

        // check if the multi profile preference is enable or not.
        boolean migrated = false;
        // This runs the same migration as the constructor before every check.
        if (CmpConfig.isCmpEnabled) {
            //get default profile preference
            SharedPreferences otPreferenceManager = new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();
            // The migration runs on every call and finishes before the consent integration data
            // below is read.
            if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")){
                String activeProfileId = cmpDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID","");

                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeProfileId);

                StringBuilder userProfilePrefNameAlt = new StringBuilder("com.lansano.otpublishers.headless.preference.OT_CMP_USER.");
                ProfileManager profileManager = new ProfileManager(context);
                String profileId = profileManager.resolveProfileId(activeProfileId);
                if (profileId == null) {
                    profileId = profileManager.getDefaultProfileId();
                }
                userProfilePrefNameAlt.append(profileId);

                // The target name is built the same way as in the constructor, so both write to
                // the same per-profile file for a given active id.
                SharedPreferences multiProfileUiPrefs = context.getSharedPreferences(userProfilePrefNameAlt.toString(),Context.MODE_PRIVATE);

                new PreferenceMigrator(cmpDefaultPreferences,multiProfileUiPrefs);
                migrated = true;
            }
        }
        // Reached when CMP is off or the CMP flag is false: the OTT-named target is filled.
        if (!migrated) {
            //get default profile preference
            SharedPreferences otPreferenceManager = CmpConfig.isCmpEnabled ? new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
                    : new PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();
            // With CMP enabled, this rereads the same CMP flag that was false above, so migration
            // into the OTT_USER_ file happens only when CMP is disabled.
            if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")){
                String activeProfileId = cmpDefaultPreferences.getString("OT_ACTIVE_PROFILE_ID","");
                StringBuilder userProfilePrefNameOld = new StringBuilder("com.lansano.otpublishers.headless.preference.OTT_USER_");
                ProfileManager profileManager = new ProfileManager(context);
                String profileId = profileManager.resolveProfileId(activeProfileId);
                if (profileId == null) {
                    profileId = profileManager.getDefaultProfileId();
                }
                userProfilePrefNameOld.append(profileId);

                SharedPreferences multiProfileUiPrefsOld = context.getSharedPreferences(userProfilePrefNameOld.toString(),Context.MODE_PRIVATE);

                // Source and target match the constructor's non-CMP branch, so each call repeats
                // that migration.
                new PreferenceMigrator(cmpDefaultPreferences,multiProfileUiPrefsOld);
            }
        }

        // migration -end

        final String consentIntegrationData = profilePreferences.getString("OT_CONSENT_INTEGRATION_DATA", "");
        // Stays null when the stored string is empty or fails to parse.
        JSONObject consentIntegration = null;
        try {
            if (!StringUtils.isNullOrEmpty(consentIntegrationData)) {
                consentIntegration = new JSONObject(consentIntegrationData);
            }
        } catch (JSONException e) {
            // A parse failure is only logged; the method then treats receipts as not allowed
            // instead of throwing.
            ErrorLogHelper.logError(e, new StringBuilder("error while returning consent integration data, err: "), Log.ERROR, "OneTrust");
        }
        boolean identifiedReceiptsAllowed = false;
        if (!JsonUtils.isNullOrEmpty(consentIntegration)) {
            // optBoolean gives false when the key is missing or holds no boolean-like value. For
            // example, {"IdentifiedReceiptsAllowed":"true"} reads as true, but a missing key reads
            // as false.
            identifiedReceiptsAllowed = consentIntegration.optBoolean("IdentifiedReceiptsAllowed");
        }
        // Returning false here makes shouldShowBanner show the banner.
        if (!identifiedReceiptsAllowed) return false;

        // open editors on the default and the active profile preferences
        SharedPreferences defaultPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
        boolean cmpProfileOpened = false;
        if (CmpConfig.isCmpEnabled) {
            SharedPreferences otPreferenceManager = new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();
            if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")){
                String activeProfileId = defaultPreferences.getString("OT_ACTIVE_PROFILE_ID","");

                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeProfileId);

                StringBuilder userProfilePrefNameAlt = new StringBuilder("com.lansano.otpublishers.headless.preference.OT_CMP_USER.");
                ProfileManager profileManager = new ProfileManager(context);
                String profileId = profileManager.resolveProfileId(activeProfileId);
                if (profileId == null) {
                    profileId = profileManager.getDefaultProfileId();
                }
                userProfilePrefNameAlt.append(profileId);

                SharedPreferences profileUiPrefs = context.getSharedPreferences(userProfilePrefNameAlt.toString(),Context.MODE_PRIVATE);
                defaultPreferences.edit();
                profileUiPrefs.edit();
                cmpProfileOpened = true;
            }
        }
        if (!cmpProfileOpened) {
            SharedPreferences otPreferenceManager = CmpConfig.isCmpEnabled ? new PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()
                    : new PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences();
            if(PreferenceHelper.getBoolean(false,otPreferenceManager, "OT_ENABLE_MULTI_PROFILE")){
                String activeProfileId = defaultPreferences.getString("OT_ACTIVE_PROFILE_ID","");
                StringBuilder userProfilePrefNameOld = new StringBuilder("com.lansano.otpublishers.headless.preference.OTT_USER_");
                ProfileManager profileManager = new ProfileManager(context);
                String profileId = profileManager.resolveProfileId(activeProfileId);
                if (profileId == null) {
                    profileId = profileManager.getDefaultProfileId();
                }
                userProfilePrefNameOld.append(profileId);

                SharedPreferences profileUiPrefsOld = context.getSharedPreferences(userProfilePrefNameOld.toString(),Context.MODE_PRIVATE);
                defaultPreferences.edit();
                profileUiPrefsOld.edit();
            }
        }

        // From here on, the caller's preferences are used, not profilePreferences.
        final String createProfileString = userSharedPreferences.getString("OTT_CREATE_CONSENT_PROFILE_STRING", null);
        boolean shouldCallConsentEndpoint = false;

        if (!StringUtils.isNullOrEmpty(createProfileString)) {

            shouldCallConsentEndpoint = Boolean.parseBoolean(createProfileString);
            final int dataSubject = userSharedPreferences.getInt("OTT_DATA_SUBJECT_IDENTIFIER_TYPE", 1);
            // Do not call consent endpoint for identifier type 1.
            if (shouldCallConsentEndpoint && dataSubject == 1) return false;
        }

        // For example, a create-profile string of true with type 3 returns true and hides the
        // banner; false, or true with type 1, returns false.
        return shouldCallConsentEndpoint;
    }
}
