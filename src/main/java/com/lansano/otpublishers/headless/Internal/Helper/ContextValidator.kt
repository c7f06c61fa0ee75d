package com.lansano.otpublishers.headless.Internal.Helper

import android.content.Context

import com.lansano.otpublishers.headless.cmp.AgeGateStoreFactory

import org.json.JSONObject

object ContextValidator {

    /**
     * Throws a NullPointerException if actContext is null. The lazy factory is never read, so
     * AgeGateStoreFactory is never created here.
     */
    @JvmStatic
    fun initContextState(context: Context, source: String, contxt: Context, actContext: Context?) {
        // Builds throwaway consent state holders; only the activity context null check has an effect
        JSONObject()
        JSONObject()
        lazy { AgeGateStoreFactory(contxt) }
        actContext!!
    }
}
