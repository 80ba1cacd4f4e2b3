/*
 * Exercises LicenseManager in three cases. The first is a license sync that the server refuses.
 * The second is the usability rules of a single LicenseInfo. The third is a store query that lists
 * a product but no purchase, followed by a purchase flow that ends cancelled. LicenseManager and
 * PlayStore keep state between tests, so reset clears both after each one. Work they post to the
 * main looper only completes after idle.
 */
package com.prinovo.account

import android.app.Activity
import android.os.Looper
import app.account.billing.BillingObserver
import app.account.billing.PurchaseState
import app.account.billing.addObserver
import app.account.billing.removeObserver
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.SkuDetails
import com.google.firebase.functions.FirebaseFunctionsException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    /**
     * Every PurchaseState the observer receives, in order; the last entry is the current one.
     */
    private val states = mutableListOf<PurchaseState>()
    private val observer = object : BillingObserver {
        override fun onPurchaseStateChanged(purchaseState: PurchaseState) {
            states.add(purchaseState)
        }
    }

    /**
     * Runs the main-looper tasks that sync and initialize post, so their callbacks have fired
     * before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun reset() {
        removeObserver(observer)
        PlayStore.reset()
        LicenseManager.clearCache(true)
    }

    @Test
    fun theLicenseServerRefusesSoNoLicenseIsUsable() {
        LicenseManager.syncLicenses()
        idle()

        val task = LicenseManager.SyncTask.accountStatusTask
        assertEquals(LicenseManager.SyncStatus.Failure, task.state)
        // The refusal surfaces as the task's single error, and no license is kept.
        assertTrue(task.errors!!.single() is FirebaseFunctionsException)
        assertTrue(LicenseManager.licenseInfos.isEmpty())
        assertFalse(LicenseManager.hasWatermarkBenefit())
    }

    @Test
    fun aLicenseIsUsableOnlyWhileValidUnexpiredAndWithBenefits() {
        val hourAhead = System.currentTimeMillis() + 3_600_000L
        // Valid, with one benefit, expiring an hour from now: the base case that each copy below
        // changes one field of.
        val license = LicenseInfo(true, LicenseType.Pass, LicenseStore.GooglePlayStore, "pass_1d", false, "GPA.1",
            PurchasePeriod(PurchasePeriod.Unit.Day, 1), emptyMap(), emptyMap(), hourAhead, setOf(LicenseBenefit.MemberEffects))

        assertTrue(license.isLicenseUsable)
        assertFalse(license.copy(valid = false).isLicenseUsable)
        assertFalse(license.copy(benefits = emptySet()).isLicenseUsable)
        // A second in the past is already expired, and an expired license is not usable.
        assertTrue(license.copy(expires = System.currentTimeMillis() - 1000L).isLicenseExpired)
        assertFalse(license.copy(expires = System.currentTimeMillis() - 1000L).isLicenseUsable)
    }

    @Test
    fun theStoreReportsNoPurchaseAndThePurchaseFlowEndsUnpaid() {
        LicenseManager.cacheSkuList("", listOf(SKUInfo("member_monthly", IAPItemType.Subscription, main = true, period = "1M")))
        // price_amount_micros 4990000 is 4.99 in micro-units.
        PlayStore.products.add(SkuDetails("""{"productId":"member_monthly","type":"subs","price":"$4.99","price_amount_micros":4990000,"price_currency_code":"USD","title":"Monthly"}"""))
        addObserver(observer)
        LicenseManager.initialize()
        idle()

        val state = states.last()
        assertEquals(QueryState.Success, state.queryState)
        // The cached SKU, matched to the store's product, is offered, while nothing is owned.
        assertEquals(listOf("member_monthly"), state.availablePurchases.map { it.sku })
        assertTrue(state.activeLicenses.isEmpty())
        assertTrue(LicenseManager.purchaseMap.isEmpty())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var outcome: BillingResponseCode? = null
        state.availablePurchases.single().launchBillingFlow(activity) { code, _ -> outcome = code }
        idle()

        // A cancelled flow grants no benefit, neither in the manager nor in the latest observed
        // state.
        assertEquals(BillingResponseCode.UserCanceled, outcome)
        assertTrue(LicenseManager.licenseBenefits.isEmpty())
        assertTrue(states.last().activeBenefits.isEmpty())
    }
}
