package com.lansano.otpublishers.headless.cmp.ui.datamodels

/**
 * What the purpose detail shows of one purpose group, built by PurposeParser from the group's JSON
 * in the stored preference-center data. The screen's names for the flags read the stored ones.
 */
data class PurposeData(
    val hasDataCategory: Boolean,
    val descriptionType: String,
    val hasLegIntOptions: Boolean,
    val hasConsentOptions: Boolean,
    val hasChildren: Boolean,
    val isIabCustomPurpose: Boolean,
    val groupId: String,
    val hasGoogleVendors: Boolean,
    val purposeId: String,
    val purposeTypeId: String,
    val hasIabIllustrations: Boolean,
    val hasSdkCookies: Boolean
) {
    /** A purpose whose consent is not editable (consentToggleStatus 2): it is always active. */
    fun isAlwaysActive() = hasDataCategory
    val consentAllowed get() = hasDataCategory
    val hasConsentToggle get() = hasConsentOptions
    val hasLegIntToggle get() = hasLegIntOptions

    /** An IAB purpose ("isIabPurpose"): its legal description, partners link and both toggle cards. */
    fun isIabGroup() = isIabCustomPurpose
    val showsToggleCards get() = isIabCustomPurpose

    /** The policy card opens the group's illustrations. */
    fun hasPolicyLinks() = hasIabIllustrations
    val showPolicyCard get() = hasIabIllustrations

    val hasSdks get() = hasSdkCookies
    val sdkListEnabled get() = hasGoogleVendors
    fun hasSubgroups() = hasChildren
}
