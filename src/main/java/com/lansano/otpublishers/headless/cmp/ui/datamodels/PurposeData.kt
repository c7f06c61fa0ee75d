package com.lansano.otpublishers.headless.cmp.ui.datamodels

/**
 * What the purpose detail shows of one purpose group, built by PurposeParser from the group's JSON
 * in the stored preference-center data.
 */
data class PurposeData(
    /** A purpose whose consent is not editable (consentToggleStatus 2): it is always active. */
    val isAlwaysActive: Boolean,
    val descriptionType: String,
    val hasLegIntOptions: Boolean,
    val hasConsentOptions: Boolean,
    val hasChildren: Boolean,
    /** An IAB purpose ("isIabPurpose"): its legal description, partners link and both toggle cards. */
    val isIabCustomPurpose: Boolean,
    val groupId: String,
    /** The SDK list link shows: the group or a direct child has first-party cookies and "showSDKListLink". */
    val sdkListEnabled: Boolean,
    val purposeId: String,
    val purposeTypeId: String,
    /** The policy card opens the group's illustrations. */
    val hasIabIllustrations: Boolean,
    val hasSdkCookies: Boolean
)
