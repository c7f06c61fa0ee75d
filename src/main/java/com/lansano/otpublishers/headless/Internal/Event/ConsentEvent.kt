package com.lansano.otpublishers.headless.Internal.Event

import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason

/**
 * An event of the consent screens, handed to the app's [EventCallback]. [eventType] tells what happened
 * (e.g. 5 preference center shown, 6 closed, 8 Allow All, 9 Reject All, 10 Confirm, 12 vendor list shown,
 * 15 a vendor's consent changed, 17 an interaction named by [eventAction]); the other fields carry what
 * the event is about.
 */
class ConsentEvent(val eventType: Int) {

    /** The interaction of a custom event (17), e.g. "Preference Center - Confirm". */
    var eventAction: String? = null

    /** Why the screen was shown, for the events that report it. */
    var displayReason: OTUIDisplayReason? = null

    /** The vendor, group or SDK whose consent changed. */
    var itemId: String? = null

    /** The new consent of [itemId]: 1 given, 0 withheld. */
    var consentStatus: Int = -1
}
