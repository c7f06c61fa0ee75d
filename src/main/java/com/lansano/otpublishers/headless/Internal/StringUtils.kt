package com.lansano.otpublishers.headless.Internal

import android.content.Context
import android.content.pm.PackageManager
import com.lansano.otpublishers.headless.cmp.CmpConfig

/** String checks shared by the SDK. */
object StringUtils {

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value == null || value.isEmpty()

    @JvmStatic fun isEmpty(value: String?): Boolean = isNullOrEmpty(value)

    /** The version of the stored CMP data: the CMP data version that [CmpConfig.getVersion] keeps. */
    @JvmStatic
    fun getDataVersion(context: Context): Int = CmpConfig.getVersion(context)

    @JvmStatic
    fun setDataVersion(version: Int, context: Context) = CmpConfig.setVersion(version, context)

    /** Whether the app may read the advertising id: it holds the advertising-id permission. */
    @JvmStatic
    fun isAdvertisingEnabled(context: Context): Boolean =
        context.packageManager.checkPermission("com.google.android.gms.permission.AD_ID", context.packageName) ==
            PackageManager.PERMISSION_GRANTED
}
