/*
 * Keeps one pending purchase flow in file-level state and hands its result back once, plus license
 * and special-event helpers that use server-adjusted time. Setters record the completion callback,
 * the purchase and a timestamp. deliverFlowResult reads the callback and purchase, then clears
 * both before invoking the callback.
 */
package com.prinovo.account

import android.app.Activity
import app.account.billing.AvailablePurchase
import app.net.logDebugTag
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * 3,600,000 ms, returned by getTimeout.
 */
private const val ONE_HOUR_MS = 1000L * 60L * 60L
/**
 * Held weakly, so the callback can be collected while pending; delivery is then skipped, but the
 * pending state is still cleared.
 */
private var pendingCompletion: WeakReference<((BillingResponseCode, AvailablePurchase)->Unit)?>? = null

fun deliverResult(code: BillingResponseCode, q: String?) =
    deliverFlowResult(code, q)

internal fun getPendingCompletion(): WeakReference<((BillingResponseCode, AvailablePurchase) -> Unit)?>? {
    return pendingCompletion
}

private var pendingTimestamp = 0L

internal fun getPendingTimestamp(): Long {
    return pendingTimestamp
}

internal fun getTimeout(): Long {
    return ONE_HOUR_MS
}

internal fun setPendingCompletion(
    b: WeakReference<((BillingResponseCode, AvailablePurchase) -> Unit)?>?
) {
    pendingCompletion = b
}

private var pendingFlowParams: AvailablePurchase? = null

internal fun setPendingFlowParams(d: AvailablePurchase?) {
    pendingFlowParams = d
}

internal fun setPendingTimestamp(l: Long) {
    pendingTimestamp = l
}

fun clearAndRefreshIAPStatus() {
    logDebugTag("IAP") { "clearAndRefreshIAPStatus" }
    IAPMiddleware.instance.clearAndRefresh()
    val manager = LicenseManager.instance
    manager.clearCache(true)
    manager.refresh(true)
}

/**
 * A non-null q naming another SKU returns false without touching state, so a result for a
 * different product leaves the pending flow intact; for example, pending sku "a" with q "b" gives
 * false.
 */
fun deliverFlowResult(c: BillingResponseCode, q: String? = null): Boolean {
    val s = pendingFlowParams
    val r = pendingCompletion?.get()
    logDebugTag("IAP") { "IAP:deliverBillingFlowResult: $c, $q; completion=$r flowAp=$s pendingCompletion=$pendingCompletion "  }
    if (s != null && q != null && s.sku != q) {
        logDebugTag("IAP") { "IAP:deliverBillingFlowResult: SKIP(1)!"  }
        return false
    }
    // Cleared before the callback runs, so a nested call made from inside it finds nothing to
    // deliver.
    pendingCompletion = null
    pendingFlowParams = null
    if (s != null && r != null) {
        r(c, s)
        logDebugTag("IAP") { "IAP:deliverBillingFlowResult: DELIVERED!"  }
        return true
    }
    logDebugTag("IAP") { "IAP:deliverBillingFlowResult: SKIP(2)!"  }
    return false
}

val LicenseInfo.isLicenseUsable: Boolean
    get() = valid && !this.isLicenseExpired && benefits.isNotEmpty()

/**
 * A null expiry never expires.
 */
val LicenseInfo.isLicenseExpired: Boolean
    get() = expires?.let { expiryTime -> expiryTime < getServerTimeMillis() } ?: false

fun resetBilling() {
    LicenseManager.instance.initialize()
}

/**
 * True also for an empty ticket list.
 */
val SKUInfo.hasOnlyWatermarkRemoval: Boolean
    get() = tickets.all { it.ticketType == TicketType.RemoveWatermark }

fun AvailablePurchase.launchBillingFlow(activity: Activity, completion: ((BillingResponseCode, AvailablePurchase) -> Unit)?) {
    LicenseManager.instance.launchPurchaseFlow(this, activity, completion)
}

fun retryAllFailedIAPTasks() {
    logDebugTag("IAP") { "retryAllFailedIAPTasks" }
    LicenseManager.instance.refresh()
}


/**
 * Takes the later of server and device time, so a device clock set behind the server cannot delay
 * expiry.
 */
fun getServerTimeMillis() =
    max(IAPMiddleware.instance.serverTimeMillis, System.currentTimeMillis())

fun initIap() {
    // Does nothing.
}

/**
 * Among licenses granting the benefit whose event window contains now, with both ends inclusive,
 * keeps the one with the most benefits; on a tie the earlier entry wins.
 */
fun LicenseManager.findActiveSpecialEvent(benefit: LicenseBenefit): SpecialEvent? {
    if (benefit !in this.licenseBenefits) {
        return null
    }
    val time = getServerTimeMillis()
    var matchEvent: LicenseInfo? = null
    for (licenseEntry in this.licenseInfos) {
        val event = licenseEntry.specialEvent ?: continue
        if (benefit in licenseEntry.benefits && time in event.eventStart..event.getEventEnd()) {
            // Prefer the license with more benefits.
            if (matchEvent == null || (licenseEntry.benefits.size > matchEvent.benefits.size)) {
                matchEvent = licenseEntry
            }
        }
    }
    return matchEvent?.specialEvent;
}
