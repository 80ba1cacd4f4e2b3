/*
 * Loads SKU details for a list of SKUs, using LicenseManager's shared cache. It fetches only the
 * missing entries, one async request per SKU type. It also records the outcome on the SyncTask and
 * triggers LicenseManager's sync steps. Errors are caught rather than thrown, so callers get null
 * on any failure, including cancellation.
 */
package com.prinovo.account

import com.android.billingclient.api.SkuDetails
import app.net.logDebug
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class QuerySkuDetailsCoroutine(
    private val task: LicenseManager.SyncTask,
    private val skus: List<SKUInfo>,
    private val forceRefresh: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope): List<SkuDetails>? {
        scope.logDebug(LogTaskStart(task))
        // This counter is raised here and lowered before the sync steps run, so both the start and
        // end log lines show it without this run.
        task.retryCount++
        var shouldSyncSteps = false
        val r = kotlin.runCatching {
            val context: LicenseManager.TaskScope = LicenseManager.TaskScope(scope.coroutineContext, task)
            context.logDebug(LogQuerySkuDetails())
            // Only request details not cached yet, unless a refresh is forced
            skus.filter { forceRefresh || !LicenseManager.skuDetailsCache.containsKey(it.sku) }
                .groupBy { it.type.skuType }
                .map { scope.skuDetailsAsyncLambda(it.value, it.key, context) }
                .map { it.await() }
                .flatten()
                .forEach { sku ->
                    LicenseManager.skuDetailsCache[sku.sku] = sku
                }
            // Results follow the order of the input SKUs, and any SKU the cache still lacks is
            // skipped. For example, if only b is cached for [a, b], the result is [b].
            skus.mapNotNull { LicenseManager.skuDetailsCache[it.sku] }
        }
        r.exceptionOrNull()?.let {
            scope.logDebug(LogTaskFailure(task, it))
            // On cancellation, state and errors are left unchanged and the sync steps are skipped,
            // but the function still returns null instead of rethrowing.
            if (it !is CancellationException) {
                task.state = LicenseManager.SyncStatus.Failure
                task.errors = listOf(it)
                shouldSyncSteps = true
            }
        }
        // The success value is a list, never null, so an empty list still counts as Success.
        r.getOrNull()?.let {
            scope.logDebug(LogTaskSuccess(task))
            task.state = LicenseManager.SyncStatus.Success
            task.errors = null
            shouldSyncSteps = true
        }
        task.retryCount--
        shouldSyncSteps.let {
            if (it) {
                // This runs after retryCount is lowered, so the sync steps see the counter without
                // this run.
                LicenseManager.runSyncSteps()
            }
        }
        val result = r.getOrNull()
        scope.logDebug(LogTaskEnd(task))
        return result
    }
}
