package com.lansano.otpublishers.headless.Internal.Helper

import android.content.Context
import org.json.JSONObject

/**
 * Passes the consent changes a commit made ({id: status}, changed entries only) to the host app
 * through [ConsentPersister].
 */
internal class ConsentChangeSender(context: Context) {

    private val consentPersister = ConsentPersister(context)

    fun sendGroupChanges(groupChanges: JSONObject) = consentPersister.saveConsentStatus(groupChanges)

    fun sendSdkChanges(sdkChanges: JSONObject) = consentPersister.saveSdkIds(sdkChanges)
}
