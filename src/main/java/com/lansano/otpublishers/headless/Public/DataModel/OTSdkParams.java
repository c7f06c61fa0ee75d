/*
 * Collects the optional start settings an app hands to startSDK in an immutable object filled
 * through the nested builder. newInstance gives an empty builder, the setters can be chained in
 * any order, and build copies the current values into final fields. No value is checked or parsed
 * here. startSDK reads each getter and stores the string values under their settings keys, where a
 * null removes the key, and it reads the nested OTProfileSyncParams for the sync values. A params
 * object built with nothing set gives the same nulls as passing null, which is what the legacy
 * consent migration substitutes.
 */
package com.lansano.otpublishers.headless.Public.DataModel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The app's optional start settings: profile-sync parameters, whether a consent profile is created,
 * an API version override, the country and region codes and the universal-consent purpose flow.
 * Built with {@link SdkParamsBuilder}; every value stays null unless set.
 */
public class OTSdkParams {

    @Nullable
    private final OTProfileSyncParams otProfileSyncParams;
    @Nullable
    private final String createProfile;
    @Nullable
    private final String otSdkAPIVersion;
    @Nullable
    private final String otCountryCode;
    @Nullable
    private final String otRegionCode;
    @Nullable
    private final String ucPurposeFlowEnabled;

    /**
     * Takes the builder's values at build time and holds the same OTProfileSyncParams reference
     * rather than a copy of it.
     */
    private OTSdkParams(@NonNull SdkParamsBuilder builder) {
        this.otProfileSyncParams = builder.otProfileSyncParams;
        this.createProfile = builder.createProfile;
        this.otSdkAPIVersion = builder.otSdkAPIVersion;
        this.otCountryCode = builder.otCountryCode;
        this.otRegionCode = builder.otRegionCode;
        this.ucPurposeFlowEnabled = builder.ucPurposeFlowEnabled;
    }

    /**
     * Null when no sync parameters were set; startSDK then stores none of the profile-sync values
     * and removes any that were stored earlier.
     */
    @Nullable
    public OTProfileSyncParams getOtProfileSyncParams() {
        return otProfileSyncParams;
    }

    /** "true" when a consent profile is to be created for the data subject. */
    @Nullable
    public String getCreateProfile() {
        return createProfile;
    }

    @Nullable
    public String getOTSdkAPIVersion() {
        return otSdkAPIVersion;
    }

    @Nullable
    public String getOTCountryCode() {
        return otCountryCode;
    }

    @Nullable
    public String getOTRegionCode() {
        return otRegionCode;
    }

    /** "true" when the universal-consent purpose flow is used. */
    @Nullable
    public String getUCPurposeFlowEnabled() {
        return ucPurposeFlowEnabled;
    }

    /** Builder for {@link OTSdkParams}; each setter returns the builder. */
    public static class SdkParamsBuilder {
        @Nullable
        private OTProfileSyncParams otProfileSyncParams;
        @Nullable
        private String createProfile;
        @Nullable
        private String otSdkAPIVersion;
        @Nullable
        private String otCountryCode;
        @Nullable
        private String otRegionCode;
        @Nullable
        private String ucPurposeFlowEnabled;

        @NonNull
        public static SdkParamsBuilder newInstance() {
            return new SdkParamsBuilder();
        }

        @NonNull
        public SdkParamsBuilder setProfileSyncParams(@Nullable OTProfileSyncParams otProfileSyncParams) {
            this.otProfileSyncParams = otProfileSyncParams;
            return this;
        }

        /**
         * Sets, rather than tests, the create-profile flag; together with a non-empty sync
         * identifier, a true value makes startSDK switch the active profile to that identifier.
         */
        @NonNull
        public SdkParamsBuilder shouldCreateProfile(@Nullable String createProfile) {
            this.createProfile = createProfile;
            return this;
        }

        @NonNull
        public SdkParamsBuilder setAPIVersion(@Nullable String otSdkAPIVersion) {
            this.otSdkAPIVersion = otSdkAPIVersion;
            return this;
        }

        @NonNull
        public SdkParamsBuilder setOTCountryCode(@Nullable String otCountryCode) {
            this.otCountryCode = otCountryCode;
            return this;
        }

        @NonNull
        public SdkParamsBuilder setOTRegionCode(@Nullable String otRegionCode) {
            this.otRegionCode = otRegionCode;
            return this;
        }

        @NonNull
        public SdkParamsBuilder setUCPurposeFlowEnabled(@Nullable String ucPurposeFlowEnabled) {
            this.ucPurposeFlowEnabled = ucPurposeFlowEnabled;
            return this;
        }

        /**
         * May be called again; each call returns a new instance holding the values set so far.
         */
        @NonNull
        public OTSdkParams build() {
            return new OTSdkParams(this);
        }
    }
}
