package com.lansano.otpublishers.headless.Internal.Helper

import android.content.Context
import org.json.JSONObject

/** Hands stored consent statuses over to the app (through [ConsentPersister]) after banner data is stored. */
internal class ConsentStatusHelper(private val context: Context) {

    /** Group consent statuses ({groupId: status}). */
    fun updateConsentStatus(consentStatus: JSONObject) = ConsentPersister(context).saveConsentStatus(consentStatus)

    /** SDK consent statuses ({sdkId: status}). */
    fun updateSdkIds(sdkIds: JSONObject) = ConsentPersister(context).saveSdkIds(sdkIds)
}
