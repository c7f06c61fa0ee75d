package com.lansano.otpublishers.headless.Public.DataModel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Data model class to hold the SDK cache data.
 */
@Deprecated
public class OTCache {
    /**
     * Data subject identifier; the builder never sets it, so it is always null.
     **/

    @Nullable
    private final String dataSubjectIdentifier;

    /**
     * @param otCacheBuilder builder holding the cache values.
     **/


    public OTCache(@NonNull OTCacheBuilder otCacheBuilder) {
        // The builder has no setter for this field, so every instance built here holds null.
        this.dataSubjectIdentifier = otCacheBuilder.dataSubjectIdentifier;
    }

    /**
     * Get DataSubjectIdentifier for OMP.
     *
     * @return String DataSubjectIdentifier.
     */
    @Nullable
    public String getDataSubjectIdentifier() {
        return dataSubjectIdentifier;
    }

    /**
     * String representation for OTCache class
     *
     * @return String representation for OTCache class
     */
    @NonNull
    @Override
    public String toString() {
        // Prints "null" inside the quotes when no identifier is set, which is the only outcome
        // through the builder.
        return "OTCache{" +
                "dataSubjectIdentifier='" + dataSubjectIdentifier + '\'' +
                '}';
    }

    /**
     * Builder for OTCache object.
     */
    static public class OTCacheBuilder {
        /**
         * String to indicate dataSubjectIdentifier
         **/
        @Nullable
        private String dataSubjectIdentifier;

        /**
         * Create new instance of OTCacheBuilder.
         *
         * @return OTCacheBuilder instance.
         */
        @NonNull
        public static OTCacheBuilder newInstance() {
            return new OTCacheBuilder();
        }

        /**
         * Each call returns a new OTCache; the builder keeps no reference to it.
         */
        @NonNull
        public OTCache build() {
            return new OTCache(this);
        }
    }
}
