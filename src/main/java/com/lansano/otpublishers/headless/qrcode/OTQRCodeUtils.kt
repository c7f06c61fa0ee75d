package com.lansano.otpublishers.headless.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.lansano.otpublishers.headless.Internal.Log.OTLogger

/**
 * Draws a link as a QR code, so a TV viewer can open it on a phone.
 */
object OTQRCodeUtils {

    /**
     * Encodes [url] as a QR code in [backgroundColor] and [foregroundColor] (white and black when
     * unset or unparsable), sized to [imageView] (or 300 dp before layout), and shows it there.
     */
    @JvmStatic
    fun setQrCodeImage(
        url: String,
        activity: FragmentActivity,
        backgroundColor: String?,
        foregroundColor: String?,
        imageView: ImageView
    ) {
        val density = activity.resources.displayMetrics.density
        // A width below 300 dp, including MATCH_PARENT (-1) and WRAP_CONTENT (-2), falls back to
        // 300 dp. At density 2.0 that is 600 px.
        val size = maxOf(imageView.layoutParams?.width ?: 0, (300 * density).toInt())
        try {
            // The matrix can come out larger than size when the code needs more modules, so the
            // loops use its own width and height.
            val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
            val dark = parseColor(foregroundColor, Color.BLACK)
            val light = parseColor(backgroundColor, Color.WHITE)
            val pixels = IntArray(matrix.width * matrix.height)
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    // Pixels are stored row by row: at width 600, (x 5, y 2) is index 1205.
                    pixels[y * matrix.width + x] = if (matrix.get(x, y)) dark else light
                }
            }
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
            imageView.setImageBitmap(bitmap)
        } catch (e: WriterException) {
            // An empty url or a bad size raises IllegalArgumentException. On either failure the
            // view keeps its previous image.
            OTLogger.error("OTQRCodeUtils", "error while generating the QR code, err: " + e.message)
        } catch (e: IllegalArgumentException) {
            OTLogger.error("OTQRCodeUtils", "error while generating the QR code, err: " + e.message)
        }
    }

    private fun parseColor(color: String?, default: Int): Int =
        if (color.isNullOrEmpty()) default else try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            default
        }
}
