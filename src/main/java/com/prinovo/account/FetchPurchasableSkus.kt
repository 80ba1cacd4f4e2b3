/*
 * Loads the SKU list within a LicenseManager.TaskScope bound to the given sync task and keeps only
 * entries with can_purchase set. Success, or any failure other than cancellation, sets the task's
 * state and errors and then resumes the sync steps. A cancellation leaves the state and errors
 * unchanged. Null is returned on failure or when the loader returns null.
 */
package com.prinovo.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import app.net.logDebug
suspend fun CoroutineScope.fetchPurchasableSkus(task: LicenseManager.SyncTask, force: Boolean) : List<SKUInfo>? {
    logDebug { "TaskContext($task).enter" }
    // Raised for this attempt and lowered again before returning, because runCatching stops
    // exceptions from skipping the decrement.
    task.retryCount++

    var resumeStepSequence = false
    val taskResult = runCatching {
        with(LicenseManager.TaskScope(coroutineContext, task)) {
            val allSkus = LicenseManager.loadSkuList(referenceOnly = false, force = force, false)
            allSkus?.filter { it.can_purchase }
        }
    }

    taskResult.exceptionOrNull()?.let {
        logDebug { "TaskContext($task).failure: $it" }
        // a cancelled task keeps its state and does not resume the step sequence
        if (it !is CancellationException) {
            task.state = LicenseManager.SyncStatus.Failure
            task.errors = listOf(it)
            resumeStepSequence = true
        }
    }
    taskResult.onSuccess {
        logDebug { "TaskContext($task).success: $it" }
        task.state = LicenseManager.SyncStatus.Success
        task.errors = null
        resumeStepSequence = true
    }

    task.retryCount--

    if(resumeStepSequence) LicenseManager.runSyncSteps()
    logDebug { "TaskContext($task).exit" }

    return taskResult.getOrNull()
}
