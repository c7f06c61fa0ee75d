/*
 * Watches a WorkManager job's LiveData and, on the first finished state, detaches itself and calls
 * onCompletion on the callback held in the ref.
 */
package com.lansano.otpublishers.headless.cmp.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.lansano.otpublishers.headless.Public.OTNetworkRequestCallback
import kotlin.jvm.internal.Ref

// Notifies the callback once the observed work finishes, reporting whether it succeeded.
internal class WorkInfoObserver(
    private val data: LiveData<WorkInfo>,
    private val ref: Ref.ObjectRef<OTNetworkRequestCallback>,
) : Observer<WorkInfo> {
    override fun onChanged(workInfo: WorkInfo) {
        val state = workInfo.state
        // Finished covers succeeded, failed and cancelled, and only succeeded reports true;
        // removing the observer first prevents repeat notifications.
        if (state.isFinished) {
            data.removeObserver(this)
            ref.element.onCompletion(state == WorkInfo.State.SUCCEEDED)
        }
    }
}
