/*
 * Supplies a fresh AgeGateStore for the held context on each invoke call.
 */
package com.lansano.otpublishers.headless.cmp

import android.content.Context
import kotlin.jvm.functions.Function0

internal class AgeGateStoreFactory(private val context: Context) :Function0<AgeGateStore> {
    override fun invoke(): AgeGateStore {
        return AgeGateStore(context)
    }
}
