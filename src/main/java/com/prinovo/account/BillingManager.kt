/*
 * Keeps in-app purchase and license state in one singleton whose fields are shared by all of its
 * coroutines. queryPurchasableSkusTask loads the SKU list under a SyncTask, keeps only purchasable
 * entries and records success or failure on that task. refreshLicensesTask folds overlapping
 * refresh requests into a single launched job. That job repeats refreshPurchaseStateInternalTask,
 * which runs a fixed sequence: account check, cache load, SKU fetch and details, license refresh,
 * an optional middleware fetch, then consume, status and schedule steps.
 */
package com.prinovo.account

import app.account.billing.AccountManager
import app.ads.APP
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.net.isNetworkConnected
import app.net.logDebug
internal object BillingManager {
    /**
     * Acts as a rerun request: a call that finds the job active sets it, and the job's loop runs
     * another pass when it is still true after a pass.
     */
    private var isLicenseLoaded = false
    private var licenseLoadScope: Job? = null

    private var licenseCache: List<LicenseInfo>? = null
    private var skuLoaded = false
    /**
     * Counts middleware license fetch attempts for signed-out users, capped at 3 and reset to 0
     * when ignoreCache is true.
     */
    private var cacheVersion = 0

    private suspend fun queryPurchasableSkusTask(
        task: SyncTask,
        ignoreCache: Boolean
    ): List<SKUInfo>? = coroutineScope {
        logDebug { "IAP: withIAPTaskContext(${task.name}) IN (instances=${task.instances})" }
        // instances is decremented below on every outcome, including cancellation, because
        // runCatching catches all exceptions.
        task.instances++
        val taskResult = runCatching {
            with(TaskScope(coroutineContext, task)) {
                loadSkuListEntry(false, ignoreCache, true)
            }?.filter { it.can_purchase }
        }
        var doneLoading = false

        taskResult.onFailure { error ->
            logDebug { "IAP: withIAPTaskContext(${task.name}) Failure: ${error.message}" }
            // On cancellation the task state is left unchanged, scheduleCheckEntry is skipped and
            // the result is null.
            if (error !is CancellationException) {
                task.state = SyncTaskState.Failure
                task.errors = listOf(error)
                doneLoading = true
            }
        }

        taskResult.onSuccess {
            logDebug { "IAP: withIAPTaskContext(${task.name}) Success" }
            task.state = SyncTaskState.Success
            task.errors = null
            doneLoading = true
        }

        task.instances--

        if (doneLoading) {
            scheduleCheckEntry()
        }

        logDebug { "IAP: withIAPTaskContext(${task.name}) OUT (instances=${task.instances})" }

        taskResult.getOrNull()
    }

    private suspend fun refreshLicensesTask(ignoreCache: Boolean) {
        if (ignoreCache) {
            this.cacheVersion = 0
            this.licenseCache = null
        }

        val job = licenseLoadScope
        if (job != null && job.isActive) {
            this.isLicenseLoaded = true
            this.skuLoaded = this.skuLoaded || ignoreCache
            return
        }
        this.licenseLoadScope = scope.launch {
            // A call made during this delay sets isLicenseLoaded, but the loop resets it before
            // the first pass, so that call is absorbed into the first pass rather than causing a
            // second.
            delay(100L)
            // repeat while another refresh was requested during the current one
            while (true) {
                this@BillingManager.isLicenseLoaded = false
                this@BillingManager.skuLoaded = false
                // Every pass uses the ignoreCache value of the call that launched the job.
                refreshPurchaseStateInternalTask(ignoreCache)
                if (!this@BillingManager.isLicenseLoaded) {
                    break
                }
            }
            // Clearing the job reference lets the next call launch a new job.
            this@BillingManager.licenseLoadScope = null
        }
    }

    private suspend fun refreshPurchaseStateInternalTask(bypassCache: Boolean): Unit = coroutineScope {
        logDebug { "IAP: refreshPurchaseStateInternal" }

        if (AccountManager.isSignedIn && isLastSyncFailed) {
            checkAccountStatusEntry()
        }

        if (localAccountSource != AccountInfoSource.Server) {
            loadLicenseCache()
        }

        val skuList = fetchCachedSkusEntry(bypassCache)
        querySkuDetailsEntry(skuList, bypassCache)
        refreshLicensesEntry()

        var fetchedLicenses: List<LicenseInfo>? = null
        // signed-out users: fetch licenses from the middleware, at most 3 attempts
        if (!AccountManager.isSignedIn && this@BillingManager.licenseCache == null && this@BillingManager.cacheVersion < 3) {
            val applicationContext = APP.applicationContext
            if (isNetworkConnected(applicationContext)) {
                // The attempt is counted before the request. A failed fetch leaves licenseCache
                // null, so a later pass retries until three attempts have been used.
                this@BillingManager.cacheVersion++
                try {
                    val t = IAPMiddleware.fetchLicenses().licenses
                    fetchedLicenses = t
                } catch (e: Exception) {
                    // ignore
                }
            }
        }

        fetchedLicenses?.let { this@BillingManager.licenseCache = it }
        consumePurchasesEntry()
        computeSyncStatusEntry()
        scheduleCheckEntry()
    }

}
