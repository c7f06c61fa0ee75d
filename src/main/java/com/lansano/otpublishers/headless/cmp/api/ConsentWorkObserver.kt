package com.lansano.otpublishers.headless.cmp.api

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory

/**
 * Watches the last consent-log worker for [CmpConsentRetry.retryPendingWork] (the lifecycle-bound twin of
 * its polling path): a RUNNING worker is awaited; a finished one releases the caller at once; a worker
 * still waiting (ENQUEUED, BLOCKED) or unknown gets its payload sent directly, on a background thread
 * since that is a network call, and then the caller is released. The observer removes itself first.
 */
internal class ConsentWorkObserver(
    private val liveData: LiveData<WorkInfo>,
    private val onReady: () -> Unit,
    consentRetry: CmpConsentRetry,
    private val context: Context,
    private val workerId: String,
    private val preferences: PreferencesFactory,
) : Observer<WorkInfo?> {

    override fun onChanged(value: WorkInfo?) {
        // For RUNNING, the observer stays registered and waits for the next state.
        if (value?.state == WorkInfo.State.RUNNING) return
        // Removed before any release so that a later emission cannot run onReady a second time.
        liveData.removeObserver(this)
        // A null WorkInfo falls through to the direct send.
        if (value != null && value.state.isFinished) {
            onReady()
            return
        }
        // LiveData observers run on the main thread, so the network send needs its own thread.
        Thread {
            try {
                CmpConsentRetry.handleLastWorkerPayload(context, workerId, preferences)
            } catch (e: Exception) {
                OTLogger.error("ConsentRetry", "Forced consent logging failed: ${e.message}")
            } finally {
                // In finally, so the caller is released even when the send throws.
                onReady()
            }
        }.start()
    }
}
