/*
 * Keeps the app's license and purchase state in step with the Play Store and the server. A full
 * sync queries the store's purchases, has the server verify completed ones, loads the SKU list and
 * its store details, then runs runSyncSteps, which merges account and device licenses and
 * publishes one PurchaseState. Account callbacks and the status check also update their own
 * SyncTask and then call runSyncSteps. All of this state lives in this one object, and most of it
 * changes in coroutines on the main-thread scope. startSync lets only one full sync run at a time;
 * a request made during a run causes exactly one more pass.
 */
package com.prinovo.account

import android.app.Activity
import android.os.SystemClock
import app.account.billing.AccountManager
import app.account.billing.AvailablePurchase
import app.account.billing.PurchaseState
import app.account.billing.parsePurchasePeriod
import app.account.billing.updateState
import app.billing.PurchasesResult
import app.billing.acknowledge
import app.billing.consume
import app.billing.queryPurchases
import app.billing.querySkuDetails
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.prinovo.app.motion.error.AppError
import com.prinovo.app.motion.error.AppErrorException
import com.prinovo.app.motion.persist.AppPreferences
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.net.logDebug
import app.net.logDebugTag
import app.account.billing.BillingManager as BillingClientManager

/** How long a fetched SKU list is used before it is asked for again. */
internal const val cacheInterval = 1000L * 60L * 60L

/**
 * A log message held as a () -> String, so it can be passed wherever the logging helpers take a
 * message function.
 */
object GetSkusResultLog : () -> String {
    override fun `invoke`(): String = "IAP: getSkusInternal: GOT RESULT"
}

object OnActivityResumeLog : () -> String {
    override fun `invoke`(): String = "IAP: onActivityResume"
}

object LicenseManager {

    /**
     * Returns the object itself, so LicenseManager.instance and LicenseManager are the same
     * reference.
     */
    val instance: LicenseManager
        get() = this

    /** The sync runs here, on the main thread, where the purchase state is read. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * None means the task has not run since initialize or reloadAccount reset it. Busy is set only
     * by startAccountFetch. Success and Failure record how the last run ended.
     */
    enum class SyncStatus { None, Busy, Success, Failure }

    /** One step of the sync: its last outcome, and how many runs of it are in progress. */
    class SyncTask(val name: String) {
        var state = SyncStatus.None
        /**
         * Holds the failure of the last run and is null after a success. runSyncSteps gathers
         * these lists from every task into the published errors.
         */
        var errors: List<Throwable>? = null
        /**
         * withIapTaskContext and checkAccountStatus raise this before their work and lower it
         * after. isSyncing and runSyncSteps read it as "in progress".
         */
        var retryCount = 0

        /**
         * TaskStateLog shows this as "(R)" while the task is running and "(-)" otherwise.
         */
        fun hasPendingRetries() = retryCount > 0

        override fun toString() = "SyncTask($name: $state)"

        companion object {
            val purchasesTask = SyncTask("purchases")
            val skusTask = SyncTask("skus")
            val skuDetailsTask = SyncTask("skuDetails")
            val accountStatusTask = SyncTask("accountStatus")
            val accountDocumentTask = SyncTask("accountDocument")
            /**
             * isSyncing, isLastSyncFailed, initialize and the published errors only see tasks in
             * this list, so a new task must be added here.
             */
            val all = listOf(purchasesTask, skusTask, skuDetailsTask, accountStatusTask, accountDocumentTask)
        }
    }

    /** The context a task's steps run in. */
    class TaskScope(parentContext: CoroutineContext, val task: SyncTask) : CoroutineScope {
        /**
         * Reuses the caller's context, so coroutines started with async here become children of
         * the caller's job.
         */
        override val coroutineContext = parentContext
    }

    /** The account's licenses as the server last gave them, for the account [accountId]. */
    var licenses: List<LicenseInfo> = emptyList()
    /**
     * Records where licenses came from: None, Cache from reloadAccount, or Server from
     * checkAccountStatus. It is published as accountInfoSource.
     */
    var licenseSource = AccountInfoSource.None
    /**
     * The user id the licenses belong to, "" when signed out. runSyncSteps ignores licenses unless
     * this matches the current user.
     */
    var accountId = ""
    /** Set once an update of an invalid account document has been asked for. */
    var launchPending = false
    /**
     * Makes restorePurchases start licenseRefreshLoop only once. Nothing here sets it back to
     * false.
     */
    var isRestorePromptShown = false

    /** The account whose SKU list is held, and when it was fetched. */
    var skuListUid: String? = null
        /**
         * Only cacheSkuList and clearCache change this.
         */
        private set
    private var skuList: List<SKUInfo>? = null
    /**
     * Uses SystemClock.elapsedRealtime, so the cache age does not change when the user changes the
     * wall clock.
     */
    private var skuListTime = 0L
    /**
     * Keyed by SKU. toAvailablePurchase drops any SKU that has no entry here.
     */
    val skuDetailsCache = mutableMapOf<String, SkuDetails>()

    /** The Play Store's purchases by SKU, and the licenses the server found them to give. */
    val purchaseMap = mutableMapOf<String, Purchase>()
    /**
     * Keyed by purchase token, these are the licenses the server returned when it verified
     * purchases on this device. They are merged with the account licenses in runSyncSteps.
     * consumePurchases takes an entry here to mean the purchase was already applied. clearCache
     * does not clear this map.
     */
    private val localLicenses = mutableMapOf<String, LicenseInfo>()
    /**
     * Holds purchases in the PENDING state, one per token. enqueuePurchases removes an entry once
     * the same token comes back as PURCHASED.
     */
    private val pendingPurchases = mutableListOf<Purchase>()
    /**
     * Holds verification failures from handlePurchase. It is emptied at the start of each syncAll
     * and by initialize.
     */
    val errors = mutableListOf<Throwable>()

    /** The usable licenses and their benefits, as of the last sync steps. */
    var licenseInfos: List<LicenseInfo> = emptyList()
        /**
         * Only runSyncSteps assigns these.
         */
        private set
    var licenseBenefits: Set<LicenseBenefit> = emptySet()
        private set

    /** The account licenses kept while the app runs, so that the same account signing in again has them at once. */
    private var licenseCache: Pair<String, List<LicenseInfo>>? = null

    /**
     * The running full sync. startSync checks whether it is active to decide between launching and
     * queuing.
     */
    private var syncJob: Job? = null
    private var syncAgain = false

    /**
     * Counts only runs in progress; a task marked Busy does not count.
     */
    fun isSyncing() = SyncTask.all.any { it.retryCount > 0 }

    fun isLastSyncFailed() = SyncTask.all.any { it.state == SyncStatus.Failure }

    fun hasPendingPurchases() = pendingPurchases.isNotEmpty()

    fun hasWatermarkBenefit() = LicenseBenefit.RemoveWatermark in licenseBenefits

    /** Forgets the outcome of every task and syncs again. */
    fun initialize() {
        // retryCount is left as it is, so runs still in flight keep counting as syncing.
        errors.clear()
        SyncTask.all.forEach {
            it.state = SyncStatus.None
            it.errors = null
        }
        startSyncDefault()
    }

    fun refresh(force: Boolean = false) = startSync(force)

    fun startSyncDefault() = startSync(false)

    fun scheduleLicenseRefresh() {
        // Unlike startSync, this drops the request while any task is running instead of queuing
        // another pass.
        if (!isSyncing()) startSyncDefault()
    }

    /** A sync asked for while one runs makes that one run again once it ends. */
    private fun startSync(force: Boolean) {
        // For example, three calls to startSync during one run all set the same flag, so the loop
        // runs syncAll just once more.
        if (syncJob?.isActive == true) {
            syncAgain = true
            return
        }
        syncJob = scope.launch {
            do {
                // The flag is cleared before each pass, so only requests made during that pass
                // cause another one.
                syncAgain = false
                syncAll(force)
            } while (syncAgain)
        }
    }

    /** Play Store purchases, the SKU list and the store's details of it, then the sync steps. */
    suspend fun syncAll(force: Boolean): List<SKUInfo>? = coroutineScope {
        errors.clear()
        // withIapTaskContext returns null on failure, so enqueuePurchases is skipped and only the
        // task's Failure state is recorded.
        withIapTaskContext(this, SyncTask.purchasesTask)?.let { enqueuePurchases(it) }
        val skus = fetchPurchasableSkus(SyncTask.skusTask, force)
        // Asks for details of the SKUs just fetched, or of none when the SKU list could not be
        // had.
        QuerySkuDetailsCoroutine(SyncTask.skuDetailsTask, skus.orEmpty(), force)(this)
        runSyncSteps()
        skus
    }

    /**
     * With all false, the account licenses and their cache survive and only the SKU data is
     * dropped.
     */
    fun clearCache(all: Boolean) {
        skuList = null
        skuListUid = null
        skuDetailsCache.clear()
        if (all) {
            licenses = emptyList()
            licenseSource = AccountInfoSource.None
            licenseCache = null
        }
    }

    fun clearPendingSkus() {
        setPendingCompletion(null)
        setPendingFlowParams(null)
    }

    /** Watches for pending purchases to complete while the purchase screens are open. */
    fun restorePurchases() {
        // A second call is ignored while the flag stays set.
        if (isRestorePromptShown) return
        isRestorePromptShown = true
        scope.launch { licenseRefreshLoop() }
    }

    /** The purchases the server found licenses were lost from: asks it for the account again. */
    fun syncLicenses() {
        scope.launch { checkAccountStatus() }
    }

    /**
     * Holds one account only; saving for another account replaces the earlier entry.
     */
    fun saveLicenseCache() {
        licenseCache = accountId to licenses
    }

    /** The signed-in account changed: its licenses are those kept for it, until the server's arrive. */
    fun reloadAccount() {
        val uid = AccountManager.getUserId() ?: ""
        // For example, user A signs out, so accountId becomes "" and licenses empty. When A signs
        // back in, the cached pair for A restores A's licenses at once, with source Cache, until
        // the server answers.
        if (uid != accountId) {
            val cached = licenseCache?.takeIf { it.first == uid }
            licenses = cached?.second ?: emptyList()
            licenseSource = if (cached != null) AccountInfoSource.Cache else AccountInfoSource.None
            accountId = uid
        }
        // The account document task is reset even when the user did not change.
        SyncTask.accountDocumentTask.state = SyncStatus.None
        SyncTask.accountDocumentTask.errors = null
        scope.launch { accountRefreshHandler() }
    }

    fun startAccountFetch() {
        SyncTask.accountDocumentTask.state = SyncStatus.Busy
    }

    fun onAccountSnapshot(snapshot: DocumentSnapshot) {
        scope.launch {
            // These states are set inside the launched coroutine, so they change on the main
            // thread in order with runSyncSteps.
            SyncTask.accountDocumentTask.state = SyncStatus.Success
            SyncTask.accountDocumentTask.errors = null
            accountDocChangedHandler(snapshot)
        }
    }

    fun onAccountError(e: FirebaseFirestoreException) {
        logDebug(AccountDocErrorMessage(e))
        scope.launch {
            SyncTask.accountDocumentTask.state = SyncStatus.Failure
            SyncTask.accountDocumentTask.errors = listOf(e)
            runSyncSteps()
        }
    }

    /** Asks the server for the account's status and licenses. */
    suspend fun checkAccountStatus() {
        val task = SyncTask.accountStatusTask
        // Counting the run around the fetch makes isSyncing true while the server is being asked.
        task.retryCount++
        val result = runCatching { IAPMiddleware.fetchLicenses() }
        task.retryCount--
        result.onSuccess {
            task.state = SyncStatus.Success
            task.errors = null
            // Expired licenses are dropped before they are stored and cached.
            licenses = it.licenses.filterNot { license -> license.isLicenseExpired }
            licenseSource = AccountInfoSource.Server
            accountId = AccountManager.getUserId() ?: ""
            saveLicenseCache()
        }
        result.exceptionOrNull()?.let {
            // A cancelled fetch leaves the task's last state and errors as they were.
            if (it !is CancellationException) {
                task.state = SyncStatus.Failure
                task.errors = listOf(it)
            }
        }
        // Runs whether or not the fetch succeeded, so the published state always reflects this
        // attempt.
        runSyncSteps()
    }

    /**
     * The SKU list of the signed-in account: the one held when it is recent enough (or when only a
     * reference is wanted), else the server's. When the server can't be asked, the held one is
     * used if [fallbackToCache].
     */
    suspend fun loadSkuList(referenceOnly: Boolean, force: Boolean, fallbackToCache: Boolean): List<SKUInfo>? {
        val uid = AccountManager.getUserId() ?: ""
        // A held list counts only for the user it was fetched for.
        val cached = skuList?.takeIf { skuListUid == uid }
        val elapsed = SystemClock.elapsedRealtime() - skuListTime
        // cacheInterval is 1000·60·60 = 3,600,000 ms, one hour. A list fetched 30 minutes ago
        // (1,800,000 ms) is returned unless force is set. One fetched two hours ago is fetched
        // again.
        if (cached != null && (referenceOnly || (!force && elapsed < cacheInterval))) return cached
        // referenceOnly never contacts the server: it gives the held list or null.
        if (referenceOnly) return null
        // A signed-out user (uid "") is sent to the server as null.
        val result = runCatching { IAPMiddleware.fetchSkus(uid.ifEmpty { null }) }
        result.getOrNull()?.let {
            cacheSkuList(uid, it)
            return it
        }
        if (fallbackToCache && cached != null) return cached
        // Reached only when the fetch failed, so this rethrows the server error.
        throw result.exceptionOrNull()!!
    }

    /** Holds [skus] as the SKU list of the account [uid] from now. */
    fun cacheSkuList(uid: String, skus: List<SKUInfo>) {
        skuList = skus
        skuListUid = uid
        skuListTime = SystemClock.elapsedRealtime()
    }

    /**
     * Empty when the held list belongs to another user or none is held.
     */
    private fun heldSkuList() = skuList?.takeIf { skuListUid == (AccountManager.getUserId() ?: "") }.orEmpty()

    suspend fun fetchSkuDetails(taskScope: TaskScope, skuList: List<SKUInfo>, type: String): List<SkuDetails> {
        val client = connectBillingClient(taskScope)
        val result = client.querySkuDetails(SkuDetailsParams.newBuilder().setSkusList(skuList.map { it.sku }).setType(type).build())
        // Any response code other than OK becomes an exception, so the caller's task records a
        // failure. A null details list becomes empty.
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            throw IAPBillingClientErrorException(BillingClientManager.fromResponseCode(result.billingResult.responseCode))
        }
        return result.skuDetailsList.orEmpty()
    }

    /** The connected billing client, or null when it could not connect. */
    suspend fun connectBillingClient(): BillingClient? = suspendCoroutine {
        BillingClientManager.instance.executeOrQueue(BillingClientCallback(it))
    }

    /** The connected billing client; when it could not connect, that is the task's failure. */
    suspend fun connectBillingClient(taskScope: TaskScope): BillingClient = suspendCoroutine { cont ->
        BillingClientManager.instance.executeOrQueue { client, error ->
            if (error != null || client == null) {
                // When the manager gives no error but also no client, the failure is reported as
                // AppError.IAPPlayServiceNoConnection.
                cont.resumeWithException(IAPBillingClientErrorException(error ?: BillingClientManager.createError(AppError.IAPPlayServiceNoConnection)))
            } else {
                cont.resume(client)
            }
        }
    }

    private suspend fun querySubscriptionPurchases(taskScope: TaskScope) = QuerySubscriptionsCoroutine(taskScope)(taskScope)

    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        logDebug(PurchasesUpdatedMessage(purchases))
        // Work on the update moves to the main-thread scope.
        scope.launch { acknowledgePurchasesTask(purchases, billingResult) }
    }

    fun launchPurchaseFlow(purchase: AvailablePurchase, activity: Activity, completion: ((BillingResponseCode, AvailablePurchase) -> Unit)?) {
        // The activity and callback are held weakly, so a running purchase flow does not keep them
        // from being garbage collected.
        scope.launch { launchBillingFlowTask(WeakReference(completion), purchase, WeakReference(activity)) }
    }

    /** A completed purchase counts once the server has verified it; a pending one is waited for. */
    suspend fun enqueuePurchases(purchases: List<Purchase>) {
        logDebug(HandlePurchasesInLog)
        for (purchase in purchases) {
            // Every SKU of the purchase is mapped to it, and a later purchase of the same SKU
            // replaces the earlier one.
            purchase.skus.forEach { purchaseMap[it] = purchase }
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                logDebug(LogPendingPurchase())
                // Tokens are checked so the same pending purchase is not added twice across syncs.
                if (pendingPurchases.none { it.purchaseToken == purchase.purchaseToken }) pendingPurchases.add(purchase)
            } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // A purchase that has completed stops being pending and is then verified with the
                // server.
                pendingPurchases.removeAll { it.purchaseToken == purchase.purchaseToken }
                handlePurchase(purchase)
            }
        }
        logDebug(HandlePurchasesOutLog)
        // Runs once after the whole batch rather than after each purchase.
        runSyncSteps()
    }

    private suspend fun handlePurchase(purchase: Purchase) {
        logDebug(NewPurchaseLog)
        // Looks up the SKU in the list held for the current user. If none matches, the server is
        // never asked and the purchase fails with IAPException.
        val sku = heldSkuList().firstOrNull { it.sku in purchase.skus }
        val result = runCatching { sku?.let { IAPMiddleware.verifyPurchase(purchase, it) } }
        val license = result.getOrNull()
        // Either the verification threw or no SKU matched. The error is kept for publishing and
        // the flow is told VerificationFailed.
        if (license == null) {
            errors.add(result.exceptionOrNull() ?: AppErrorException(AppError.IAPException))
            deliverFlowResult(BillingResponseCode.VerificationFailed, purchase.skus.firstOrNull())
            return
        }
        // The license is stored before acknowledging, so it counts even if acknowledging fails.
        localLicenses[purchase.purchaseToken] = license
        if (!purchase.isAcknowledged) {
            val acknowledged = connectBillingClient()?.acknowledge(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            )
            // A failed or impossible acknowledge is only logged, and the flow is still told
            // Success.
            logDebug(if (acknowledged?.responseCode == BillingClient.BillingResponseCode.OK) AcknowledgeDoneLog else AcknowledgeFailedLog)
        }
        deliverFlowResult(BillingResponseCode.Success, purchase.skus.firstOrNull())
        logDebug(PurchasedOutLog)
    }

    /**
     * Before a purchase of [sku]: a consumable of it that the server has already applied is
     * consumed, so that it can be bought again.
     */
    suspend fun consumePurchases(sku: String): BillingResponseCode {
        // With nothing to consume, the purchase can go ahead, so this returns Success. The same
        // holds for non-consumables and for consumables the server has not yet applied.
        val purchase = purchaseMap[sku] ?: return BillingResponseCode.Success
        if (heldSkuList().firstOrNull { it.sku == sku }?.type != IAPItemType.Consumable ||
            purchase.purchaseToken !in localLicenses) return BillingResponseCode.Success
        logDebug(ConsumeAppliedLog(listOf(purchase)))
        // No billing connection is reported as ServiceDisconnected without trying to consume.
        val client = connectBillingClient() ?: return BillingResponseCode.ServiceDisconnected
        val code = client.consume(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()).billingResult.responseCode
        if (code == BillingClient.BillingResponseCode.OK) {
            logDebug(ConsumedLog(purchase))
            // Only the purchase-map entry is removed; the license in localLicenses stays.
            purchaseMap.remove(sku)
        }
        return BillingResponseCode.fromCode(code)
    }

    /** Works out the usable licenses and hands the purchase state to the observers. */
    suspend fun runSyncSteps() {
        val uid = AccountManager.getUserId() ?: ""
        // For example, if licenses belong to "A" but "B" is now signed in, only the licenses
        // verified on this device count.
        val accountLicenses = if (accountId == uid) licenses else emptyList()
        val active = (accountLicenses + localLicenses.values).filter { it.isLicenseUsable }
        licenseInfos = active
        licenseBenefits = active.flatMap { it.benefits }.toSet()
        val storeTasks = listOf(SyncTask.purchasesTask, SyncTask.skuDetailsTask)
        // Busy takes precedence over Failed, and Failed over Success. With purchases Success and
        // details Failure the state is Failed. With purchases Success and details None it is None.
        val queryState = when {
            storeTasks.any { it.retryCount > 0 || it.state == SyncStatus.Busy } -> QueryState.Busy
            storeTasks.any { it.state == SyncStatus.Failure } -> QueryState.Failed
            storeTasks.all { it.state == SyncStatus.Success } -> QueryState.Success
            else -> QueryState.None
        }
        val skus = heldSkuList()
        updateState(
            PurchaseState(
                activeBenefits = licenseBenefits,
                activeLicenses = active,
                availablePurchases = skus.filter { it.can_purchase }.mapNotNull { it.toAvailablePurchase() },
                queryState = queryState,
                accountSignedIn = AccountManager.isSignedIn(),
                accountInfoSource = licenseSource,
                accountCreated = AppPreferences.accountCreated.takeIf { it > 0L },
                errors = SyncTask.all.flatMap { it.errors.orEmpty() } + errors,
                pendingPurchases = skus.filter { sku -> pendingPurchases.any { sku.sku in it.skus } },
            )
        )
    }

    private fun SKUInfo.toAvailablePurchase(): AvailablePurchase? {
        // Returns null when the store details are missing; the SKU is then left out of
        // availablePurchases.
        val details = skuDetailsCache[sku] ?: return null
        return AvailablePurchase(
            sku, trial_days, type, parsePurchasePeriod(period), details.priceAmountMicros, details.priceCurrencyCode,
            details.title, details.description, details.price, main, default_priority, special_offer, tickets, details,
        )
    }

    private suspend fun resumeRefresh() {
        // Fetches only the SKU list, without force, so a list under an hour old is reused.
        coroutineScope { fetchPurchasableSkus(SyncTask.skusTask, false) }
    }

    private suspend fun updatePurchases() {
        // Does the same as resumeRefresh: fetches only the SKU list, without force.
        coroutineScope { fetchPurchasableSkus(SyncTask.skusTask, false) }
    }

    class TaskStateLog(
        private val tasks: List<SyncTask>
    ) : () -> String {
        /**
         * Produces, for example, "purchases:Success(-), skus:None(R)", followed by the isSyncing
         * flag.
         */
        override fun invoke(): String = "IAP Task State: ${
            tasks.joinToString(", ") { "${it.name}:${it.state}${if (it.hasPendingRetries()) "(R)" else "(-)"}" }
        }; updatingPurchasesFromGooglePlay=${isSyncing()}"
    }

    /**
     * These log objects and classes are message functions for logDebug, each giving a fixed text
     * or one built from its purchases.
     */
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
        /**
         * Prints the list through Purchase.toString.
         */
        override fun `invoke`(): String = "IAP: consumeAppliedConsumables $purchases to consume"
    }

    class ConsumedLog(private val purchase: Purchase) : () -> String {
        override fun `invoke`(): String =
            "IAP: consumeAppliedConsumables: consumed ${purchase.originalJson}"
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
        // A connection failure throws here, and withIapTaskContext records it as the task's
        // failure.
        val client = connectBillingClient(taskScope)
        return client.queryPurchases("inapp")
    }

    // ---------- Utilities ----------

    /** Queries in-app and subscription purchases for [task] and records the outcome in the task's state. */
    private suspend fun withIapTaskContext(
        scope: CoroutineScope,
        task: SyncTask,
    ): List<Purchase>? {
        logDebug(scope) { "IAP: withIAPTaskContext(${task.name}) IN (instances=${task.retryCount})" }
        // The count is raised before querying, so runSyncSteps reports the store as Busy while
        // this runs.
        task.retryCount++
        val result = runCatching {
            val taskScope =
                TaskScope(
                    parentContext = scope.coroutineContext,
                    task = task,
                )
            logDebugTag("IAP") { "IAP: queryPurchases IN" }
            // Both queries start before either is awaited, so they run at the same time.
            val inAppPurchases = taskScope.async { queryInAppPurchases(taskScope) }
            val subsPurchases = taskScope.async { querySubscriptionPurchases(taskScope) }

            val inAppResult = inAppPurchases.await()
            val subsResult = subsPurchases.await()

            // A non-zero code is not OK. The in-app result is checked first, so its error wins
            // when both fail.
            if (inAppResult.billingResult.responseCode != 0) {
                throw IAPBillingClientErrorException(BillingClientManager.fromResponseCode(inAppResult.billingResult.responseCode))
            }
            if (subsResult.billingResult.responseCode != 0) {
                throw IAPBillingClientErrorException(BillingClientManager.fromResponseCode(subsResult.billingResult.responseCode))
            }

            // Returns in-app and subscription purchases as one list for enqueuePurchases.
            val purchases = inAppResult.purchasesList + subsResult.purchasesList

            logDebugTag("IAP") { "IAP: queryPurchases OUT: ${purchases.size} purchases; $purchases" }

            purchases
        }
        // Sync steps run again only once the task state has been updated
        var stateChanged = false
        result.exceptionOrNull()?.let { e ->
            logDebug(scope) { "IAP: withIAPTaskContext(${task.name}) Failure: ${e.message}" }
            // Cancellation leaves the task state unchanged, and no sync steps run for it.
            if (e !is CancellationException) {
                task.state = SyncStatus.Failure
                task.errors = listOf(e)
                stateChanged = true
            }
        }
        if (result.isSuccess) {
            logDebug(scope) { "IAP: withIAPTaskContext(${task.name}) Success" }
            task.state = SyncStatus.Success
            task.errors = null
            stateChanged = true
        }
        // The count is lowered before runSyncSteps. Otherwise runSyncSteps would still see this
        // run in progress and publish Busy instead of the outcome.
        task.retryCount--
        if (stateChanged) {
            runSyncSteps()
        }
        logDebug(scope) { "IAP: withIAPTaskContext(${task.name}) OUT (instances=${task.retryCount})" }
        return result.getOrNull()
    }
}
