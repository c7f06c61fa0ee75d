package com.lansano.otpublishers.headless.cmp.ui.extensions

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import java.net.HttpURLConnection
import java.net.URL

/** Loads the screens' logos from the network. */
object ImageLoader {

    /**
     * Shows [placeholder] in [imageView], then downloads the image at [proxyUrl] (the app's proxy for it)
     * or, without one, at [url] on a background thread, waiting at most [timeoutMs] ms, and shows it. A
     * failed download keeps the placeholder; [tag] names the screen in the log.
     */
    @JvmStatic
    fun loadImage(placeholder: Int, timeoutMs: Int, imageView: ImageView, proxyUrl: String?, url: String?, tag: String) {
        // The placeholder is set first, on the calling thread, so it shows even with no source or
        // a failed download.
        imageView.setImageResource(placeholder)
        // An empty proxy URL counts as none.
        val source = if (!proxyUrl.isNullOrEmpty()) proxyUrl else url
        if (source.isNullOrEmpty()) return
        // Network I/O must stay off the main thread; each call starts its own thread.
        Thread {
            try {
                val connection = URL(source).openConnection() as HttpURLConnection
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                val bitmap = try {
                    // decodeStream gives null for data that is not an image.
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    // Disconnect runs even when reading throws.
                    connection.disconnect()
                }
                if (bitmap != null) {
                    // Views may only be touched on the main thread, so the bitmap is posted to its
                    // looper.
                    Handler(Looper.getMainLooper()).post { imageView.setImageBitmap(bitmap) }
                } else {
                    OTLogger.error("ImageLoader", "$tag logo at $source is not an image")
                }
            } catch (e: Exception) {
                // Any failure, a malformed URL or a timeout included, is only logged.
                OTLogger.error("ImageLoader", "$tag logo not loaded from $source: ${e.message}")
            }
        }.start()
    }
}
