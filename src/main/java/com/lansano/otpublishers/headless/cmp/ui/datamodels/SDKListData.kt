/*
 * Holds the resolved appearance and text settings for the SDK list screen, as built by
 * SdkListDataFactory.toSdkListData from the SDK list UI property, the optional button property and
 * the pcData JSON.
 */
package com.lansano.otpublishers.headless.cmp.ui.datamodels

import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.SearchBarProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.SdkListProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty

/**
 * The nullable color strings stay null when the factory finds no source value. dividerColor and
 * consentLabel always get a fallback instead.
 */
data class SDKListData(
    val showSdkDescription: Boolean,
    val backButtonColor: String?,
    val backgroundColor: String?,
    val filterOnColor: String?,
    val filterOffColor: String?,
    val dividerColor: String?,
    val toggleThumbColorOn: String?,
    val toggleThumbColorOff: String?,
    val toggleTrackColor: String?,
    val consentLabel: String,
    val summaryTitle: TextProperty,
    val summaryDescription: TextProperty,
    val searchBarProperty: SearchBarProperty,
    val allowAllToggleTextProperty: TextProperty,
    val otSdkListUIProperty: SdkListProperty,
    val otPCUIProperty: PcUiProperty?
)
