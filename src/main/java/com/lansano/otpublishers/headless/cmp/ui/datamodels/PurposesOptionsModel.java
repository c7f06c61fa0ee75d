/*
 * Holds one purpose option as plain string fields that callers fill one at a time through the
 * setters, or directly since every field is public. Fields never set stay null, and toString
 * renders all of them as one line of text.
 */
package com.lansano.otpublishers.headless.cmp.ui.datamodels;

import androidx.annotation.NonNull;

public final class PurposesOptionsModel {
    public String id;

    public String label;

    public String order;

    /**
     * Kept as text rather than a boolean, so whatever string is passed to setDefault is stored
     * unchanged.
     */
    public String isDefault;

    public String userConsentStatus;

    public String purposeId;

    public String customPrefId;

    public final void setPurposeId(@NonNull String str) {
        this.purposeId = str;
    }

    public final void setId(@NonNull String str) {
        this.id = str;
    }

    public final void setLabel(@NonNull String str) {
        this.label = str;
    }

    public final void setOrder(@NonNull String str) {
        this.order = str;
    }

    public final void setDefault(@NonNull String str) {
        this.isDefault = str;
    }

    public final void setUserConsentStatus(@NonNull String str) {
        this.userConsentStatus = str;
    }

    public final void setCustomPrefId(@NonNull String str) {
        this.customPrefId = str;
    }

    @Override
    public final String toString() {
        // Prints canDelete, name, integrationKey, purposeOptionId and purposeTopicId as the
        // literal null because this class has no such fields; real fields that were never set also
        // print as null.
        return "OTUCPurposesOptionsModel{id='" + this.id + "', canDelete='null', name='null', integrationKey='null', label='" + this.label + "', order='" + this.order + "', isDefault='" + this.isDefault + "', userConsentStatus='" + this.userConsentStatus + "', purposeOptionId='null', purposeId='" + this.purposeId + "', customPrefId='" + this.customPrefId + "', purposeTopicId='null'}";
    }
}
