package com.lansano.otpublishers.headless.Internal.Event

import com.lansano.otpublishers.headless.Internal.Log.OTLogger

/**
 * Receives the consent screens' events. An app hands the screens its own subclass to act on them; this
 * default only logs each event.
 */
open class EventCallback {

    open fun onEvent(event: ConsentEvent) {
        // An event without an action logs only its type, e.g. "Consent UI event 5".
        OTLogger.debug("OTEventCallback", "Consent UI event ${event.eventType}" + (event.eventAction?.let { ": $it" } ?: ""))
    }
}
