/*
 * Checks two things: the retry policy's decision on which exceptions may be retried, and the
 * request deduplicator, which lets concurrent calls with one key share a single running block and
 * its result or error. The deduplicator keeps its keys across calls, so each test also relies on a
 * key being freed once its call has ended.
 */
package com.lansano.otpublishers.headless.cmp.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RetryRulesTest {

    @Test
    fun retryableErrorsAreFoundAlongTheCauseChainOnly() {
        assertTrue(RetryPolicy.isRetryable(IOException("wrapped", SocketTimeoutException())))
        assertTrue(RetryPolicy.isRetryable(InterruptedIOException("read timeout")))
        // A read-timeout interruption is retryable, but one whose message is "Canceled" is not,
        // and neither is a plain IOException mentioning HTTP 500.
        assertFalse(RetryPolicy.isRetryable(InterruptedIOException("Canceled")))
        assertFalse(RetryPolicy.isRetryable(IOException("HTTP 500")))
        // a retryable cause deeper than ten levels is not reached
        var deep: IOException = IOException(SocketTimeoutException())
        // After ten more wrappers, the timeout sits eleven causes below the top, beyond the ten
        // levels the policy walks.
        repeat(10) { deep = IOException(deep) }
        assertFalse(RetryPolicy.isRetryable(deep))
    }

    @Test
    fun identicalRequestsInFlightShareOneCall() {
        val calls = AtomicInteger()
        val joined = AtomicInteger()
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        var first: Any? = null
        val runner = thread {
            // The first caller keeps the "banner" key in flight until release opens. started
            // signals that its block is already running.
            first = RequestDeduplicator.postIfAbsent("banner", null) {
                calls.incrementAndGet(); started.countDown(); release.await(5, TimeUnit.SECONDS); "body"
            }
        }
        assertTrue(started.await(5, TimeUnit.SECONDS))
        var second: Any? = null
        // The same key joins the running call. Its own block never runs, and its join callback
        // fires once.
        val joiner = thread { second = RequestDeduplicator.postIfAbsent("banner", { joined.incrementAndGet() }) { calls.incrementAndGet(); "other" } }
        // The pause lets the joiner reach the deduplicator while the first block is still blocked.
        // Otherwise it could arrive after the key is freed and run its own block.
        Thread.sleep(200)
        release.countDown()
        runner.join(5000); joiner.join(5000)
        assertEquals(1, calls.get())
        assertEquals(1, joined.get())
        assertEquals("body", first)
        assertEquals("body", second)
        // the key is free again once the call has ended
        assertEquals("next", RequestDeduplicator.postIfAbsent("banner", null) { "next" })
    }

    @Test
    fun aFailedRequestRethrowsItsOwnError() {
        val error = IOException("offline")
        try {
            // The caller gets back the very exception its block threw, not a wrapper.
            RequestDeduplicator.postIfAbsent("vendors", null) { throw error }
            fail()
        } catch (e: IOException) {
            assertSame(error, e)
        }
    }
}
