package com.lansano.otpublishers.headless.Internal

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri

/** String checks shared by the SDK. */
object StringUtils {

    /**
     * Blank text such as " " is not empty here.
     */
    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value == null || value.isEmpty()

    /** Whether [context]'s screen is a tablet's (large or extra large). */
    @JvmStatic
    fun isTablet(context: Context?): Boolean =
        context != null && (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

    /** Opens [url] in the app the device chooses for it (e.g. a browser). */
    @JvmStatic
    fun openUrl(context: Context, url: String) {
        // NEW_TASK allows starting from a non-activity context. With no app for the URL,
        // startActivity throws ActivityNotFoundException.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Whether the app may read the advertising id: it holds the advertising-id permission. */
    @JvmStatic
    fun isAdvertisingEnabled(context: Context): Boolean =
        context.packageManager.checkPermission("com.google.android.gms.permission.AD_ID", context.packageName) ==
            PackageManager.PERMISSION_GRANTED
}
