/*
 * Checks that encodeConsentData encodes a UTF-8 string as single-line Base64 that decodes back to
 * the same text.
 */
package com.lansano.otpublishers.headless.cmp

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentStringEncoderTest {

    @Test
    fun encodesUtf8OnOneLineAndDecodesBack() {
        // Repeated ten times, the text is long enough for wrapping Base64 to break lines, and ë is
        // a multi-byte character in UTF-8.
        val json = "{\"groups\":\"C0001:1,C0002:0\",\"name\":\"Zoë ".repeat(10) + "\"}"
        val encoded = ConsentStringEncoder.encodeConsentData(json)!!
        assertFalse(encoded.contains("\n"))
        assertEquals(json, String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8))
    }
}
