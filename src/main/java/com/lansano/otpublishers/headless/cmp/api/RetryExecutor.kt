/*
 * Runs background retry blocks on a two-thread daemon pool and tracks their futures so that all
 * pending ones can be cancelled together. Cancelling bumps a generation counter under a lock. A
 * retry that captured an earlier generation then sees through saveIfCurrentGeneration, which
 * checks and saves under the same lock, that consent was saved meanwhile, and drops its result. A
 * thread-local flag, false by default, tells whether the current thread is marked as retrying.
 */
package com.lansano.otpublishers.headless.cmp.api

import android.util.Log
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory

internal object RetryExecutor {

    /**
     * With a fixed pool of two, later submissions queue, and daemon threads do not keep the
     * process alive.
     */
    private val executor =
        Executors.newFixedThreadPool(2, ThreadFactory { runnable -> newRetryThread(runnable) })

    private val inFlightRetries: MutableSet<Future<*>> =
        Collections.synchronizedSet(HashSet())

    @JvmStatic
    fun submitRetry(block: RetryBlock) {
        // The future does not exist until submit returns, so the task reads it through this
        // one-slot holder to remove itself when done; the holder's lock keeps that removal after
        // the add below.
        val trackedFuture = arrayOfNulls<Future<*>>(1)
        synchronized(trackedFuture) {
            val future = executor.submit(
                Runnable { runRetryTask(block, trackedFuture) }
            )
            trackedFuture[0] = future
            inFlightRetries.add(future)
        }
    }

    @JvmStatic
    fun cancelInFlightRetries() {
        val snapshot: List<Future<*>>
        synchronized(lock) {
            // Example: a retry starting at generation 3 finds 4 after this step, so its later save
            // returns false.
            generation++
            snapshot = inFlightRetries.toList()
            inFlightRetries.clear()
        }

        if (snapshot.isNotEmpty()) {
            for (f in snapshot) {
                // cancel(true) interrupts blocks that are already running, and queued ones never
                // start. Their later self-removal from the cleared set does nothing.
                f.cancel(true)
            }
            OTLogger.debug(
                "OTCMPDataRetry",
                "Save-consent persisted; cancelled ${snapshot.size} in-flight background data retries."
            )
        }
    }

    @JvmStatic
    fun saveIfCurrentGeneration(starterGen: Int, save: ThreadLocalBlockRunner): Boolean {
        synchronized(lock) {
            if (generation == starterGen) {
                // The save runs while the lock is held, so a concurrent cancellation waits until
                // it completes.
                save.invoke()
                return true
            }
            OTLogger.log(
                "OTCMPDataRetry",
                Log.INFO,
                "Consent saved during background data retry; dropping stale response."
            )
            return false
        }
    }

    @JvmStatic
    fun isRetryInProgress(): Boolean = retryFlag.get() == true

    /**
     * Throwables are logged and not rethrown, so a failing block cannot surface through its future
     * or affect other retries.
     */
    private fun runRetryTask(block: () -> Any?, trackedFuture: Array<Future<*>?>) {
        try {
            block()
        } catch (t: Throwable) {
            OTLogger.error("OTCMPDataRetry", "Background data retry crashed: ${t.message}")
        } finally {
            // Waits until submitRetry has stored and added the future, then removes it.
            synchronized(trackedFuture) { trackedFuture[0]?.let(inFlightRetries::remove) }
        }
    }

    /**
     * Being volatile lets callers read the current generation without the lock when they capture a
     * starting value.
     */
    @Volatile
    internal var generation: Int = 0

    private val lock = Any()

    private fun newRetryThread(runnable: Runnable): Thread {
        val t = Thread(runnable, "ot-cmp-data-retry")
        t.isDaemon = true
        return t
    }

    internal val retryFlag: ThreadLocal<Boolean> =
        ThreadLocal.withInitial<Boolean>(::defaultRetryFlag)

    private fun defaultRetryFlag(): Boolean = false
}
