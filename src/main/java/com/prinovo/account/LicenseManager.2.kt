/*
 * Runs one license sync task and starts queries for SKU details in child coroutines.
 * skuInfoLoadLambda runs LicenseManager.syncAll inside a TaskScope built from the caller's
 * coroutine context and the task. It then records success or failure on the SyncTask and reruns
 * the manager's sync steps whenever that state changed. skuDetailsAsyncLambda starts
 * skuDetailsQueryLambda with async, and that call hands the list, type and scope to
 * fetchSkuDetails.
 */
package com.prinovo.account

import app.net.logDebug
import com.prinovo.account.LicenseManager.SyncStatus
import com.prinovo.account.LicenseManager.SyncTask
import com.prinovo.account.LicenseManager.TaskScope
import com.android.billingclient.api.SkuDetails
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.skuInfoLoadLambda(s: SyncTask): List<SKUInfo>? {
    logDebug { "sync task start: $s" }
    // retryCount is raised only while syncAll runs. runCatching catches every outcome, so the
    // decrement below is reached on success, failure and cancellation alike.
    s.retryCount++
    
    val result = runCatching {
        TaskScope(coroutineContext, s).run {
            LicenseManager.syncAll(true)
        }
    }

    val e = result.exceptionOrNull()
    // Set when the task state changed and the sync steps have to run again
    var updated = false
    
    if (e != null) {
        logDebug { "sync task failed: $s $e" }
        // A cancellation leaves state and errors as they were and does not set updated, so
        // runSyncSteps is skipped and null is returned.
        if (e !is CancellationException) {
            s.state = SyncStatus.Failure
            s.errors = listOf(e)
            updated = true
        }
    }
    if (result.isSuccess) {
        logDebug { "sync task succeeded: $s" }
        s.state = SyncStatus.Success
        s.errors = null
        updated = true
    }
    s.retryCount--
    if (updated) {
        LicenseManager.runSyncSteps()
    }
    val value = result.getOrNull()
    logDebug { "sync task end: $s" }
    return value
}

internal suspend fun com.prinovo.account.LicenseManager.skuDetailsQueryLambda(
    skuList: List<SKUInfo>,
    type: String,
    taskScope: TaskScope
): List<SkuDetails> = fetchSkuDetails(taskScope, skuList, type)

internal fun CoroutineScope.skuDetailsAsyncLambda(
    skuList: List<SKUInfo>,
    type: String,
    taskScope: TaskScope
): Deferred<List<SkuDetails>> = async { LicenseManager.skuDetailsQueryLambda(skuList, type, taskScope) }
