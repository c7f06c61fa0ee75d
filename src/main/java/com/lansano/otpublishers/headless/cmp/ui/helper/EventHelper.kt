package com.lansano.otpublishers.headless.cmp.ui.helper

import android.util.Log
import com.lansano.otpublishers.headless.Internal.Event.ConsentEvent
import com.lansano.otpublishers.headless.Internal.Event.EventCallback
import com.lansano.otpublishers.headless.Internal.Log.OTLogger

/** Hands the consent screens' events to the app's listener. */
object EventHelper {

    /** Sends [event] to [listener]; without a listener the event is dropped and an error logged. */
    @JvmStatic
    fun sendEvent(event: ConsentEvent, listener: EventCallback?) {
        if (listener != null) {
            // Delivered synchronously, on the calling thread.
            listener.onEvent(event)
        } else {
            // A missing listener is logged, not thrown, so the screen flow carries on.
            OTLogger.log("OTEventHelper", Log.ERROR, "UI event ${event.eventType} not sent: no event listener is set.")
        }
    }
}
