package com.prinovo.account

import com.android.billingclient.api.Purchase
import java.util.concurrent.CancellationException
import app.billing.BillingCoroutines
import app.billing.PurchasesResult
import billingerrors.BillingResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import app.net.logDebug
import app.net.logDebugTag
import qh.e2_2

object GetSkusResultLog : () -> String {
    override fun `invoke`(): String = "IAP: getSkusInternal: GOT RESULT"
}

object OnActivityResumeLog : () -> String {
    override fun `invoke`(): String = "IAP: onActivityResume"
}

object LicenseManager {

    private suspend fun resumeRefresh() {
        fetchPurchasableSkusEntry(this)
    }

    private suspend fun updatePurchases() {
        fetchPurchasableSkusEntry(this)
    }

    class TaskStateLog(
        private val tasks: List<SyncTask>
    ) : () -> String {
        /**
         * Each task renders as name:state followed by (R) when it has pending retries, otherwise
         * (-); entries are joined with ", ".
         */
        override fun invoke(): String = "IAP Task State: ${
            tasks.joinToString(", ") { "${it.name}:${it.state}${if (it.hasPendingRetries()) "(R)" else "(-)"}" }
        }; updatingPurchasesFromGooglePlay=${isSyncing()}"
    }

    object HandlePurchasesInLog : () -> String {
        override fun `invoke`(): String = "IAP: handlePurchases IN"
    }

    object NewPurchaseLog : () -> String {
        override fun `invoke`(): String = "IAP: onNewPurchase"
    }

    object HandlePurchasesOutLog : () -> String {
        override fun `invoke`(): String = "IAP: handlePurchases OUT"
    }

    object AcknowledgeDoneLog : () -> String {
        override fun `invoke`(): String = "IAP: handlePurchase: acknowledge done"
    }

    object AcknowledgeFailedLog : () -> String {
        override fun `invoke`(): String = "IAP: handlePurchase: acknowledge failed"
    }

    class ConsumeAppliedLog(private val purchases: List<Purchase>) : () -> String {
        override fun `invoke`(): String = "IAP: consumeAppliedConsumables $purchases to consume"
    }

    class ConsumedLog(private val purchase: Purchase) : () -> String {
        override fun `invoke`(): String =
            "IAP: consumeAppliedConsumables: consumed ${purchase.d()}"
    }

    object ConsumeSuccessLog : () -> String {
        override fun `invoke`(): String = "IAP: consumeAppliedConsumables: SUCCESS"
    }

    object PurchasedOutLog : () -> String {
        override fun `invoke`(): String = "IAP: handlePurchase: PURCHASED/UNSPEC OUT"
    }

    // ---------- Queries ----------

    private suspend fun queryInAppPurchases(
        taskScope: TaskScope
    ): PurchasesResult {
        val client = connectBillingClientEntry(this, taskScope)
        return BillingCoroutines.queryPurchases(client, "inapp")
    }

    // ---------- Utilities ----------

    /** Queries in-app and subscription purchases for [task] and records the outcome in the task's state. */
    private suspend fun withIapTaskContext(
        scope: CoroutineScope,
        task: SyncTask,
    ): List<Purchase>? {
        logDebug(scope) { "IAP: withIAPTaskContext(${task.name}) IN (instances=${task.retryCount})" }
        // Raised on entry and lowered before the sync steps run, so it counts calls to this method
        // still in progress for the task.
        task.retryCount++
        val result = runCatching {
            val taskScope =
                TaskScope(
                    parentContext = scope.coroutineContext,
                    task = task,
                )
            logDebugTag("IAP") { "IAP: queryPurchases IN" }
            // Both queries are started before either is awaited, so they run concurrently.
            val inAppPurchases = e2_2.c { async { queryInAppPurchases(taskScope) } }
            val subsPurchases = e2_2.c { async { querySubscriptionPurchases(taskScope) } }

            val inAppResult = inAppPurchases.await()
            val subsResult = subsPurchases.await()

            // Only response code 0 counts as success. When both queries fail, the in-app error is
            // the one thrown and recorded.
            if (inAppResult.billingResult.a() != 0) {
                throw IAPBillingClientErrorException(BillingResponse.fromCode(inAppResult.billingResult.a()))
            }
            if (subsResult.billingResult.a() != 0) {
                throw IAPBillingClientErrorException(BillingResponse.fromCode(subsResult.billingResult.a()))
            }

            // In-app purchases come first in the list, followed by subscriptions.
            val purchases = inAppResult.purchasesList + subsResult.purchasesList

            logDebugTag("IAP") { "IAP: queryPurchases OUT: ${purchases.size} purchases; $purchases" }

            purchases
        }
        // Sync steps run again only once the task state has been updated
        var stateChanged = false
        result.exceptionOrNull()?.let { e ->
            logDebug(scope) { "IAP: withIAPTaskContext(${task.name}) Failure: ${e.message}" }
            // Cancellation leaves the task state and errors untouched and does not rerun the sync
            // steps.
            if (e !is CancellationException) {
                task.state = SyncStatus.Failure
                task.setErrors(listOf(e))
                stateChanged = true
            }
        }
        if (result.isSuccess) {
            logDebug(scope) { "IAP: withIAPTaskContext(${task.name}) Success" }
            // A success clears any errors left from an earlier failure.
            task.state = SyncStatus.Success
            task.setErrors(null)
            stateChanged = true
        }
        // Lowered before the sync steps run, so they no longer count this call.
        task.retryCount--
        if (stateChanged) {
            runSyncStepsEntry(this)
        }
        logDebug(scope) { "IAP: withIAPTaskContext(${task.name}) OUT (instances=${task.retryCount})" }
        // Returns null on any failure, including cancellation.
        return result.getOrNull()
    }
}
