/*
 * Holds the six profile-sync strings an app passes to the SDK in an immutable object that can only
 * be filled through the nested builder. Callers get a builder from newInstance, set any of the
 * values in any order, and call build, which copies the builder's current fields into final
 * fields. Values are kept exactly as given, with no checks or parsing, so an empty string and null
 * stay distinct. OTSdkParams carries one of these objects, and startSDK stores each getter's
 * value, where a null removes that key from the stored settings.
 */
package com.lansano.otpublishers.headless.Public.DataModel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The app's profile-sync settings: whether the consent profile is synced with the server, the data
 * subject's identifier and its type, the sync authorisation, the tenant and the sync group. Built
 * with {@link OTProfileSyncParamsBuilder}; every value stays null unless set.
 */
public class OTProfileSyncParams {

    @Nullable
    private final String syncProfile;
    @Nullable
    private final String identifier;
    @Nullable
    private final String identifierType;
    @Nullable
    private final String syncProfileAuth;
    @Nullable
    private final String tenantId;
    @Nullable
    private final String syncGroupId;

    /**
     * Copies the builder's fields as they are at build time; because the fields are final, setters
     * called on the builder afterwards do not change an object already built.
     */
    private OTProfileSyncParams(@NonNull OTProfileSyncParamsBuilder builder) {
        this.syncProfile = builder.syncProfile;
        this.identifier = builder.identifier;
        this.identifierType = builder.identifierType;
        this.syncProfileAuth = builder.syncProfileAuth;
        this.tenantId = builder.tenantId;
        this.syncGroupId = builder.syncGroupId;
    }

    /** "true" when the profile is synced with the server. */
    @Nullable
    public String getSyncProfile() {
        return syncProfile;
    }

    /**
     * startSDK makes this identifier the active profile only when it is non-empty and
     * createProfile counts as true; otherwise the identifier is only stored.
     */
    @Nullable
    public String getIdentifier() {
        return identifier;
    }

    @Nullable
    public String getIdentifierType() {
        return identifierType;
    }

    @Nullable
    public String getSyncProfileAuth() {
        return syncProfileAuth;
    }

    @Nullable
    public String getTenantId() {
        return tenantId;
    }

    @Nullable
    public String getSyncGroupId() {
        return syncGroupId;
    }

    /** Builder for {@link OTProfileSyncParams}; each setter returns the builder. */
    public static class OTProfileSyncParamsBuilder {
        @Nullable
        private String syncProfile;
        @Nullable
        private String identifier;
        @Nullable
        private String identifierType;
        @Nullable
        private String syncProfileAuth;
        @Nullable
        private String tenantId;
        @Nullable
        private String syncGroupId;

        /**
         * Starts with every value null; a builder can be reused, and each build takes a snapshot
         * of its values at that moment.
         */
        @NonNull
        public static OTProfileSyncParamsBuilder newInstance() {
            return new OTProfileSyncParamsBuilder();
        }

        /**
         * Each setter overwrites the earlier value, so passing null clears a value set before; the
         * last call before build wins.
         */
        @NonNull
        public OTProfileSyncParamsBuilder setSyncProfile(@Nullable String syncProfile) {
            this.syncProfile = syncProfile;
            return this;
        }

        @NonNull
        public OTProfileSyncParamsBuilder setIdentifier(@Nullable String identifier) {
            this.identifier = identifier;
            return this;
        }

        @NonNull
        public OTProfileSyncParamsBuilder setIdentifierType(@Nullable String identifierType) {
            this.identifierType = identifierType;
            return this;
        }

        @NonNull
        public OTProfileSyncParamsBuilder setSyncProfileAuth(@Nullable String syncProfileAuth) {
            this.syncProfileAuth = syncProfileAuth;
            return this;
        }

        @NonNull
        public OTProfileSyncParamsBuilder setTenantId(@Nullable String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        @NonNull
        public OTProfileSyncParamsBuilder setSyncGroupId(@Nullable String syncGroupId) {
            this.syncGroupId = syncGroupId;
            return this;
        }

        @NonNull
        public OTProfileSyncParams build() {
            return new OTProfileSyncParams(this);
        }
    }
}
