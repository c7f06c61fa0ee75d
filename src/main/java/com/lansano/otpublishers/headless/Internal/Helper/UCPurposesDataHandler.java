/*
 * Keeps per-purpose consent state for the UCP purposes in memory, loads it from shared
 * preferences, lets callers read and change it, and writes it back and submits it. The constructor
 * picks a preferences store: the default user file, or the active profile's wrapper when the
 * multi-profile flag is set. It then parses the stored JSON strings; when CMP is enabled, consent
 * statuses come from the CMP store instead. The setters edit consentStatuses in place and record
 * each touched purpose id in changedPurposeIds. saveConsent reads only those purposes, builds a
 * backend payload and a broadcast object, persists consentStatuses, submits the payload and clears
 * the set.
 */
package com.lansano.otpublishers.headless.Internal.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lansano.otpublishers.headless.Internal.JsonUtils;
import com.lansano.otpublishers.headless.Internal.StringUtils;
import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory;
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences;
import com.lansano.otpublishers.headless.cmp.CmpConfig;
import com.lansano.otpublishers.headless.cmp.api.NetworkRequestHandler;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits made through the setters are seen at once by the getters, but they reach shared
 * preferences and the network only when saveConsent runs.
 */
public final class UCPurposesDataHandler {

    private static final String TAG = "UCPurposesDataHandler";

    /**
     * Stores the purpose ids whose consent was modified since the last save.
     */
    public final LinkedHashSet<String> changedPurposeIds = new LinkedHashSet<>();
    public final Context context;
    /**
     * Maps a purpose id to an object holding consentStatus, an optional userConsentStatus, default
     * option statuses under "options" and user option statuses under "userConsentOptions". It
     * stays null if the constructor's parsing throws.
     */
    public JSONObject consentStatuses;
    /**
     * Parsed from the OT_UC_PURPOSES_TOPIC_SERVER_DATA string of the selected store.
     */
    public JSONObject topicServerData;

    public UCPurposesDataHandler(@NonNull Context context) {
        this.context = context;

        // Load the stored purpose data from the shared preferences
        SharedPreferences sharedPref;
        boolean isMultiProfile = false;
        MultiProfilePreferences multiProfilePreferences = null;
        ProfilePreferences profilePreferences = null;
        // The file name is the base prefix joined directly to "OTT_DEFAULT_USER", with no dot
        // between them.
        sharedPref = context.getSharedPreferences("com.lansano.otpublishers.headless.preference" + "OTT_DEFAULT_USER", Context.MODE_PRIVATE);
        // With CMP enabled the default store is wrapped in MultiProfilePreferences for the active
        // profile; otherwise ProfilePreferences is used. A missing active profile id is passed on
        // as an empty string.
        if (CmpConfig.isCmpEnabled && isMultiProfileFlagSet(context)) {
            isMultiProfile = true;
            String activeProfileId = sharedPref.getString("OT_ACTIVE_PROFILE_ID", "");
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeProfileId);
            multiProfilePreferences = new MultiProfilePreferences(context, sharedPref, activeProfileId);
        } else if (isMultiProfileFlagSet(context)) {
            isMultiProfile = true;
            String activeProfileId = sharedPref.getString("OT_ACTIVE_PROFILE_ID", "");
            profilePreferences = new ProfilePreferences(context, sharedPref, activeProfileId);
        }


        changedPurposeIds.clear(); // clear any previous changes if any

        // Switching sharedPref to the profile wrapper makes the reads below come from the active
        // profile rather than the default file.
        if (CmpConfig.isCmpEnabled && isMultiProfile) {
            sharedPref = multiProfilePreferences;
        } else if (isMultiProfile) {
            sharedPref = profilePreferences;
        }
        // The "{}" default makes a missing key parse to an empty object instead of throwing.
        String consentStatusJsonStr = sharedPref.getString("OT_UC_PURPOSES_PURPOSE_SERVER_DATA", "{}");
        String cmpCustomPrefJsonStr;
        if (CmpConfig.isCmpEnabled && isMultiProfile) {
            cmpCustomPrefJsonStr = multiProfilePreferences.getString("OT_UC_PURPOSES_CUSTOM_PREF_OPTIONS_SERVER_DATA", "{}");
        } else if (isMultiProfile) {
            cmpCustomPrefJsonStr = profilePreferences.getString("OT_UC_PURPOSES_CUSTOM_PREF_OPTIONS_SERVER_DATA", "{}");
        } else {
            cmpCustomPrefJsonStr = sharedPref.getString("OT_UC_PURPOSES_CUSTOM_PREF_OPTIONS_SERVER_DATA", "{}");
        }
        if (CmpConfig.isCmpEnabled && isMultiProfile) {
            sharedPref = multiProfilePreferences;
        } else if (isMultiProfile) {
            sharedPref = profilePreferences;
        }

        String topicServerDataStr = sharedPref.getString("OT_UC_PURPOSES_TOPIC_SERVER_DATA", "{}");
        // With CMP enabled the consent statuses read above are replaced by
        // OT_CMP_UCP_CONSENT_STATUS from the CMP default-user store. saveConsent writes that same
        // key, so saved selections are reloaded here.
        if (CmpConfig.isCmpEnabled) {
            SharedPreferences ucSharedPref;
            // The locals are reset so the profile selection is redone against the CMP file rather
            // than reusing the wrappers built for the default-user file.
            isMultiProfile = false;
            multiProfilePreferences = null;
            profilePreferences = null;
            sharedPref = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE);
            if (CmpConfig.isCmpEnabled && isMultiProfileFlagSet(context)) {
                isMultiProfile = true;
                String activeProfileId = sharedPref.getString("OT_ACTIVE_PROFILE_ID", "");
                OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeProfileId);
                multiProfilePreferences = new MultiProfilePreferences(context, sharedPref, activeProfileId);
            } else if (isMultiProfileFlagSet(context)) {
                isMultiProfile = true;
                String activeProfileId = sharedPref.getString("OT_ACTIVE_PROFILE_ID", "");
                profilePreferences = new ProfilePreferences(context, sharedPref, activeProfileId);
            }

            if (CmpConfig.isCmpEnabled && isMultiProfile) {
                ucSharedPref = multiProfilePreferences;
            } else if (isMultiProfile) {
                ucSharedPref = profilePreferences;
            } else {
                ucSharedPref = sharedPref;
            }
            consentStatusJsonStr = ucSharedPref.getString("OT_CMP_UCP_CONSENT_STATUS", "{}");
        }

        // The three parses run in order, so a bad custom-preference string leaves consentStatuses
        // set but topicServerData null.
        try {
            // Initialize the purpose details from the json string
            consentStatuses = new JSONObject(consentStatusJsonStr);

            // Parse the custom preference options; the result is not kept
            new JSONObject(cmpCustomPrefJsonStr);
            topicServerData = new JSONObject(topicServerDataStr);

        } catch (JSONException e) {
            ErrorLogHelper.logError(e, new StringBuilder("Error in initializing user state object :"), Log.ERROR, TAG);
        }
    }

    /**
     * Resolves the CMP default user preferences, or the active profile's preferences when multi-profile is enabled.
     */
    private static SharedPreferences getSharedPreferences(@NonNull Context context) {
        // The selection here follows the constructor's CMP branch, so saveConsent writes to the
        // store the constructor reads from when CMP is enabled.
        SharedPreferences sharedPref = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE);
        boolean isMultiProfile = false;
        MultiProfilePreferences multiProfilePreferences = null;
        ProfilePreferences profilePreferences = null;
        if (CmpConfig.isCmpEnabled && isMultiProfileFlagSet(context)) {
            isMultiProfile = true;
            String activeProfileId = sharedPref.getString("OT_ACTIVE_PROFILE_ID", "");
            OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = " + activeProfileId);
            multiProfilePreferences = new MultiProfilePreferences(context, sharedPref, activeProfileId);
        } else if (isMultiProfileFlagSet(context)) {
            isMultiProfile = true;
            String activeProfileId = sharedPref.getString("OT_ACTIVE_PROFILE_ID", "");
            profilePreferences = new ProfilePreferences(context, sharedPref, activeProfileId);
        }

        if (CmpConfig.isCmpEnabled && isMultiProfile) {
            sharedPref = multiProfilePreferences;
        } else if (isMultiProfile) {
            sharedPref = profilePreferences;
        }
        // A new wrapper is built on each call; saveConsent calls this three times.
        return sharedPref;
    }

    /**
     * Reads the "OT_ENABLE_MULTI_PROFILE" flag from the default user preferences.
     */
    private static boolean isMultiProfileFlagSet(@NonNull Context context) {
        // The base store depends on CmpConfig.isCmpEnabled, so the flag is read from the CMP or
        // the non-CMP default user.
        PreferencesFactory preferencesFactory = new PreferencesFactory(context,
                CmpConfig.isCmpEnabled ? ".OT_CMP_DEFAULT_USER" : "OTT_DEFAULT_USER", Context.MODE_PRIVATE);
        // The flag counts as off when the key is absent.
        return PreferenceHelper.getBoolean(Boolean.FALSE, preferencesFactory.getPreferences(), "OT_ENABLE_MULTI_PROFILE");
    }

    /**
     * Returns -1 when the purpose is unknown or its entry is not a JSON object. A user-set value
     * wins over the stored default. For example, {"p1":{"consentStatus":1,"userConsentStatus":0}}
     * gives 0 for "p1". An entry with neither key gives 0, because optInt falls back to 0.
     */
    public int getConsentStatus(@NonNull final String purposeId) {
        int status = -1;

        // Check if current purpose exist in data store
        if (consentStatuses.has(purposeId)) {

            final JSONObject data = consentStatuses.optJSONObject(purposeId);
            if (data != null) {

                // Check if the consent status has been modified by the user
                if (data.has("userConsentStatus")) {
                    status = data.optInt("userConsentStatus");
                } else {
                    status = data.optInt("consentStatus");
                }

                OTLogger.log(TAG, Log.INFO, "getConsentStatus: " + purposeId + " : " + status);
            }
        }

        OTLogger.log(TAG, Log.INFO, "UCP: Consent Status for Purpose id " + purposeId + " : " + status);

        return status;
    }

    /**
     * Records the choice as userConsentStatus and leaves consentStatus untouched until
     * saveConsent. The purpose id is added to changedPurposeIds even when no entry exists for it.
     * saveConsent only walks the keys of consentStatuses, so such an id produces nothing there.
     */
    public void setConsentStatus(@NonNull final String purposeId, final boolean consent) {
        try {

            final JSONObject data = consentStatuses.optJSONObject(purposeId);
            if (!JsonUtils.isNullOrEmpty(data)) {

                data.put("userConsentStatus", consent ? 1 : 0);
                final JSONObject option = data.optJSONObject("userConsentOptions");
                // Withdrawing consent zeroes every user option of the purpose. Granting consent
                // leaves the options as they are.
                if (!consent && !JsonUtils.isNullOrEmpty(option)) {

                    // Reset every custom preference option of this purpose to 0
                    final JSONArray names = option.names();
                    for (int i = 0; i < names.length(); i++) {
                        option.put(names.getString(i), 0);
                    }
                }
            }

            // Mark the current purpose as has changed
            changedPurposeIds.add(purposeId);

        } catch (JSONException e) {
            ErrorLogHelper.logError(e, new StringBuilder("Error in updating consent for purposes :"), Log.ERROR, TAG);
        }
    }

    /**
     * Throws JSONException when the stored hierarchy is not valid JSON. changedPurposeIds is then
     * kept, so a later call sends the same changes.
     */
    public void saveConsent(final boolean interactionTypeBanner) throws JSONException {
        // Resolve the preferences of the current profile
        final SharedPreferences sharedPref = getSharedPreferences(context);
        // The hierarchy maps a purpose id to option groups, each an array of option ids. It
        // decides which custom preferences are sent.
        String hierarchy = sharedPref.getString("OT_CMP_UCP_HIERARCHY", "");

        // Read the current saved user consent status; the value is not used
        getSharedPreferences(context).getInt("OT_UCP_USER_CONSENT_STATUS", -1);

        // Parse the stored hierarchy when one is present
        JSONObject hierarchyObj = new JSONObject();
        if (!StringUtils.isNullOrEmpty(hierarchy)) {
            hierarchyObj = new JSONObject(hierarchy);
        }

        // Build the JSON payload from the changed purposes
        final JSONObject consentPayload = new JSONObject();
        final JSONObject ucPref = new JSONObject();

        final JSONArray purposes = new JSONArray();
        final JSONObject broadcastObj = new JSONObject();
        // Iterates the stored purposes, not the changed-id set, so the set's insertion order does
        // not affect the payload order.
        final Iterator<String> keys = consentStatuses.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final JSONObject data = consentStatuses.optJSONObject(key);

            // Skip purposes the user has not changed
            if (!changedPurposeIds.contains(key) || data == null) {
                continue;
            }

            // The effective status is the user value if present, else the default. It is written
            // back as consentStatus, so the next load starts from what the user chose.
            int currentStatus = data.optInt("consentStatus");
            if (data.has("userConsentStatus")) {
                currentStatus = data.optInt("userConsentStatus");
            }

            final JSONObject childPurpose = new JSONObject();
            final JSONObject eachPurposeBCObj = new JSONObject();
            childPurpose.put("id", key);
            // The backend payload carries a boolean, while the broadcast object keeps the integer
            // status.
            childPurpose.put("status", currentStatus == 1);
            eachPurposeBCObj.put("status", currentStatus);
            data.put("consentStatus", currentStatus);

            // Custom preferences are handled only when a hierarchy is available
            if (data.has("userConsentOptions") && !JsonUtils.isNullOrEmpty(hierarchyObj)) {

                final JSONObject childOptions = data.optJSONObject("userConsentOptions");
                final JSONObject options = data.optJSONObject("options");
                final JSONObject hierarchyCP = hierarchyObj.optJSONObject(key);

                // Proceed only for valid custom pref json object exist
                if (!JsonUtils.isNullOrEmpty(childOptions) && !JsonUtils.isNullOrEmpty(options)
                        && !JsonUtils.isNullOrEmpty(hierarchyCP)) {

                    // The loop below runs over hierarchyCP.length(), which matches the number of
                    // names returned here.
                    final JSONArray groups = hierarchyCP.names();
                    if (groups == null) {
                        continue;
                    }

                    final JSONArray customPrefArray = new JSONArray();
                    final JSONObject customPrefBCObj = new JSONObject();
                    for (int index = 0; index < hierarchyCP.length(); index++) {
                        final String group = groups.getString(index);
                        final JSONArray choices = hierarchyCP.optJSONArray(group);

                        if (JsonUtils.isNullOrEmpty(choices)) {
                            continue;
                        }

                        final JSONObject customPrefs = new JSONObject();
                        final JSONArray items = new JSONArray();
                        final JSONObject choiceBCObj = new JSONObject();
                        for (int idx = 0; idx < choices.length(); idx++) {
                            final String choice = choices.optString(idx);
                            // An option the user left untouched keeps its default status
                            final int status = childOptions.optInt(choice, options.optInt(choice));

                            // Only options that differ from their default are sent. For example,
                            // options {"o1":1} with userConsentOptions {"o1":0} yields
                            // {"id":"o1","status":false}; a user value of 1 would yield nothing.
                            if (status != options.optInt(choice)) {

                                // Proceed only for true and false status not allow default status to submitted to backend
                                if (status > -1) {
                                    final JSONObject personalPref = new JSONObject();
                                    personalPref.put("id", choice);
                                    personalPref.put("status", status == 1);
                                    items.put(personalPref);
                                }
                            }

                            // Unlike the payload, the broadcast object records every option in the
                            // group with its effective status.
                            choiceBCObj.put(choice, status);
                        }

                        // A group with no differing options produces an empty customPrefs object,
                        // which is skipped below.
                        if (items.length() > 0) {
                            customPrefs.put("id", group);
                            customPrefs.put("options", items);
                        }

                        if (customPrefs.length() > 0) {
                            customPrefArray.put(customPrefs);
                        }

                        customPrefBCObj.put(group, choiceBCObj);
                    }

                    // Re-puts id and status with the same values already set above, then attaches
                    // the custom preferences.
                    if (customPrefArray.length() > 0) {
                        childPurpose.put("id", key);
                        childPurpose.put("status", currentStatus == 1);
                        childPurpose.put("customPreferences", customPrefArray);
                    }

                    // status was put earlier for every purpose, so custom_preferences is attached
                    // whenever this branch runs.
                    if (eachPurposeBCObj.has("status")) {
                        eachPurposeBCObj.put("custom_preferences", customPrefBCObj);
                    }
                }
            }

            if (eachPurposeBCObj.length() > 0) {
                broadcastObj.put(key, eachPurposeBCObj);
            }

            if (childPurpose.length() > 0) {
                purposes.put(childPurpose);
            }
        }

        // Persists the whole consentStatuses object, including the promoted statuses, under the
        // key the constructor reads when CMP is enabled. apply() writes asynchronously.
        sharedPref.edit().putString("OT_CMP_UCP_CONSENT_STATUS", consentStatuses.toString()).apply();
        OTLogger.log("OTCMP", Log.DEBUG, "UCP: saved user selections as " + consentStatuses);
        ucPref.put("ucPurposesStatus", purposes);

        // The interaction type is fixed. interactionTypeBanner is passed only to the network call.
        consentPayload.put("interactionType", "UC_PREFERENCE_CENTER_CONFIRM");
        consentPayload.put("consent", ucPref);

        OTLogger.log("OTCMP", Log.DEBUG, "UCP: Broadcast Obj : " + broadcastObj);
        OTLogger.log("OTCMP", Log.DEBUG, "UCP: Constructed consent payload: " + consentPayload);

        // Mark the user consent status as saved
        getSharedPreferences(context).edit().putInt("OT_UCP_USER_CONSENT_STATUS", 1).apply();

        // Submit the consent payload
        final NetworkRequestHandler networkRequestHandler = new NetworkRequestHandler(context);
        // The payload is submitted even when no purpose changed; in that case ucPurposesStatus is
        // an empty array.
        networkRequestHandler.saveUcpConsent(consentPayload.toString(), CmpConfig.environment, interactionTypeBanner);
        // Clearing only after submission means the next save sends only changes made from here on.
        changedPurposeIds.clear();
    }

    /**
     * Returns the user option value if the purpose's userConsentOptions contains optionId, else
     * the default from "options", else -1. For example, {"p1":{"options":{"o1":1}}} gives 1 for
     * ("o1","p1"). An unknown purpose gives -1.
     */
    public int getOptionConsentStatus(@NonNull final String optionId, @NonNull final String purposeId) {
        int status = -1;

        // Check if current purpose exist in data store
        if (consentStatuses.has(purposeId)) {

            final JSONObject data = consentStatuses.optJSONObject(purposeId);

            if (!JsonUtils.isNullOrEmpty(data)) {
                // Check if the consent custom choices status has been modified by the user
                if (data.has("userConsentOptions") && !JsonUtils.isNullOrEmpty(data.optJSONObject("userConsentOptions")) && data.optJSONObject("userConsentOptions").has(optionId)) {
                    status = data.optJSONObject("userConsentOptions").optInt(optionId);
                } else if (data.has("options") && !JsonUtils.isNullOrEmpty(data.optJSONObject("options")) && data.optJSONObject("options").has(optionId)) {
                    status = data.optJSONObject("options").optInt(optionId);
                }
            }
        }

        OTLogger.log("OTCMP", Log.DEBUG, "UCP: Consent Status for Purpose option id " + optionId + " : " + status);

        return status;
    }

    /**
     * Changes only the option status, not the purpose status. It creates userConsentOptions when
     * it is missing or empty. Unlike setConsentStatus, it marks the purpose as changed only when
     * the purpose exists.
     */
    public void setOptionConsentStatus(String purposeId, String optionId, boolean consent) {
        // Check if current purpose exist in data store
        if (consentStatuses.has(purposeId)) {
            try {
                final JSONObject data = consentStatuses.optJSONObject(purposeId);

                if (!JsonUtils.isNullOrEmpty(data)) {
                    final JSONObject option = data.optJSONObject("userConsentOptions");
                    if (JsonUtils.isNullOrEmpty(option)) {
                        final JSONObject newOpt = new JSONObject();
                        newOpt.put(optionId, consent ? 1 : 0);
                        data.put("userConsentOptions", newOpt);
                    } else {
                        option.put(optionId, consent ? 1 : 0);
                    }
                }

                // Mark the current purpose as has changed
                changedPurposeIds.add(purposeId);
            } catch (JSONException e) {
                // A JSON failure is logged and the purpose stays marked as changed.
                OTLogger.log("OTCMP", Log.DEBUG, "updateCMPCustomPrefOptions : " + e);
            }
        }
    }
}
