package com.lansano.otpublishers.headless.Internal

import android.content.Context
import android.content.pm.PackageManager
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory

/** String checks shared by the SDK. */
object StringUtils {

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value == null || value.isEmpty()

    @JvmStatic fun isEmpty(value: String?): Boolean = isNullOrEmpty(value)

    /** The version of the stored CMP data (OT_CMP_DATA_VERSION in the CMP default preferences), -1 when never set. */
    @JvmStatic
    fun getDataVersion(context: Context): Int =
        PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").preferences.getInt("OT_CMP_DATA_VERSION", -1)

    @JvmStatic
    fun setDataVersion(version: Int, context: Context) =
        PreferencesFactory(context, ".OT_CMP_DEFAULT_USER").preferences.edit().putInt("OT_CMP_DATA_VERSION", version).apply()

    /** Whether the app may read the advertising id: it holds the advertising-id permission. */
    @JvmStatic
    fun isAdvertisingEnabled(context: Context): Boolean =
        context.packageManager.checkPermission("com.google.android.gms.permission.AD_ID", context.packageName) ==
            PackageManager.PERMISSION_GRANTED
}
