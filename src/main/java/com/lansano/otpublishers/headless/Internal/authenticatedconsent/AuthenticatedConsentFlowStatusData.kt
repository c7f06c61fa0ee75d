package com.lansano.otpublishers.headless.Internal.authenticatedconsent

/**
 * Internal data holder for the authenticated consent flow's state.
 *
 * Carries the consent strings (OT, IAB TC, GPP, GAC) and a timestamp.
 */
data class AuthenticatedConsentFlowStatusData(
    val otConsentStr: String,
    val iabTcString: String,
    val gppString: String,
    val gacString: String,
    val timeStamp: Long
)
