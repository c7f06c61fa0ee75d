package com.lansano.otpublishers.headless.cmp.ui.uiproperty

import android.content.Context

/** The context through which the age-gate prompt reads the app's stored configuration. */
class AppConfigStore(@JvmField val context: Context)
