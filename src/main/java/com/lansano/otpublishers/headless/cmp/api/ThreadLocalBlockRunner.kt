package com.lansano.otpublishers.headless.cmp.api

// Runs the callback with the payload while the shared thread-local flag is set, then restores the flag.
internal class ThreadLocalBlockRunner(
    private val callback: (String) -> Unit,
    private val payload: String,
) : () -> Unit {
    override fun invoke() {
        val block = StringCallbackInvoker(callback, payload)
        val threadFlag = RetryExecutor.retryFlag
        // A null value counts as unset, so the saved state is always a plain Boolean.
        val wasSet = threadFlag.get() == true
        threadFlag.set(true)
        try {
            block()
        } finally {
            // Restores the earlier value rather than clearing it, so nested runs keep the outer
            // flag set.
            threadFlag.set(wasSet)
        }
    }
}
