/*
 * Collapses concurrent requests that share a key. The first caller runs the action on its own
 * thread, and later callers with the same key block on that caller's FutureTask and share its
 * result or exception. The key is removed as soon as the task finishes, so a later call starts a
 * fresh request. Failures are unwrapped from ExecutionException so callers see the original
 * exception, and interruption becomes InterruptedIOException with the interrupt flag restored.
 */
package com.lansano.otpublishers.headless.cmp.api

import android.util.Log
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask

internal object RequestDeduplicator {

    private val inFlightRequests =
        ConcurrentHashMap<String, FutureTask<Any?>>()

    @JvmStatic
    fun postIfAbsent(key: String, postRun: (() -> Any?)?, action: () -> Any?): Any? {
        // A task is built on every call but runs only if putIfAbsent installs it.
        val task: FutureTask<Any?> = FutureTask<Any?>(Callable { action() })

        val existing = inFlightRequests.putIfAbsent(key, task)
        if (existing == null) {
            // This thread runs the real work; joiners block on task.get().
            try {
                task.run()
            } finally {
                // Two-argument remove deletes the entry only if it still maps to this task, so a
                // newer request under the same key is left alone.
                inFlightRequests.remove(key, task)
            }
            val result: Any?
            try {
                result = task.get()
            } catch (ee: java.util.concurrent.ExecutionException) {
                // Unwrap so IOException still propagates cleanly.
                val cause = ee.cause
                // Rethrowing the cause gives the first caller the same exception that joiners
                // receive.
                if (cause is Throwable) throw cause
                throw IOException("CMP request failed", ee)
            } catch (ie: InterruptedException) {
                Thread.currentThread().interrupt()
                val io = InterruptedIOException("Interrupted while waiting for an in flight CMP request")
                io.initCause(ie)
                throw io
            }
            return result
        }

        OTLogger.log(
            "OTCMPInFlight",
            Log.INFO,
            "An identical request is already in flight, joining it instead of repeating the call."
        )

        val result: Any?
        try {
            result = existing.get()
        } catch (ee: java.util.concurrent.ExecutionException) {
            val target = ee.cause
            if (target is Throwable) throw target
            throw IOException("CMP request failed", ee)
        } catch (ie: InterruptedException) {
            Thread.currentThread().interrupt()
            val io = InterruptedIOException("Interrupted while waiting for an in flight CMP request")
            io.initCause(ie)
            throw io
        }

        // postRun runs only for callers that joined an existing request, and on that path it must
        // be non-null or !! throws.
        postRun!!.invoke()

        return result
    }
}
