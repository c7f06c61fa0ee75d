/*
 * Callback run with a consent-save response. It saves the response as banner data along with the
 * consent date extracted from it, then flushes offline data and marks consent as saved. It also
 * resets the header preference and the download-status preference, all through the handler's
 * context.
 */
package com.lansano.otpublishers.headless.cmp.api

import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.preference.CmpPreferences

internal class ConsentSaveCallback(private val client: NetworkRequestHandler) :
    (String) -> Unit {

    override fun invoke(response: String) {
        // The date is taken from the same response string, so it always matches the stored banner
        // data.
        val consentDate = client.extractConsentDate(response)
        ConsentDataManager(client.context).saveBannerData(response, null, consentDate)
        ConsentDataManager(client.context).flushOfflineData()
        CmpConfig.markConsentSaved(client.context)
        CmpPreferences(client.context).setAddRenameHeader(false)
        CmpPreferences(client.context).saveDataDownloadStatus(1, client.context)
    }
}
