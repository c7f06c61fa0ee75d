/*
 * Binds a string to a callback so it can later run as a no-argument function.
 */
package com.lansano.otpublishers.headless.cmp.api

internal class StringCallbackInvoker(
    private val callback: (String) -> Unit,
    private val value: String
) : () -> Unit {

    override fun invoke() {
        callback(value)
    }
}
