package com.lansano.otpublishers.headless.cmp

import android.util.Base64
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import java.nio.charset.Charset

/**
 * Builds the CMP consent string.
 *
 * The payload is a JSON blob, Base64-encoded (NO_WRAP).
 */
internal object ConsentStringEncoder {

    /**
     * Encodes [otConsentData] into a Base64 string for storage.
     */
    fun encodeConsentData(otConsentData: String): String? {
        // The bytes are UTF-8, so non-ASCII text decodes back the same way.
        val bytesArray: ByteArray = otConsentData.toByteArray(Charset.forName("UTF-8"))
        // NO_WRAP keeps the result on one line with no line breaks, so it can be stored as a
        // single string.
        val otConsentString: String = Base64.encodeToString(bytesArray, Base64.NO_WRAP)
        OTLogger.log("OTCMP", "generateOTConsentString: $otConsentString")
        return otConsentString
    }
}
