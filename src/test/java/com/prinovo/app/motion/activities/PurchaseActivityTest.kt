/*
 * Opens the purchase screen with one subscription present both in the licence cache and in the
 * store's product list. It checks that the screen offers exactly that option, then presses
 * continue. No purchase completes, so the screen stays open and no licence benefit is granted. The
 * @After step resets the store and clears the licence cache so later tests start empty.
 */
package com.prinovo.app.motion.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.toBenefitFlags
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.SkuDetails
import com.prinovo.account.IAPItemType
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.account.SKUInfo
import com.prinovo.motioz.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun reset() {
        PlayStore.reset()
        LicenseManager.clearCache(true)
    }

    @Test
    fun theScreenListsTheStoreOptionsAndAPurchaseEndsUnpaid() {
        LicenseManager.cacheSkuList("", listOf(SKUInfo("member_monthly", IAPItemType.Subscription, main = true, period = "1M")))
        // The store entry must carry the same productId as the cached SKU for the option to be
        // listed.
        PlayStore.products.add(SkuDetails("""{"productId":"member_monthly","type":"subs","price":"$4.99","price_amount_micros":4990000,"price_currency_code":"USD","title":"Monthly"}"""))
        val intent = Intent(RuntimeEnvironment.getApplication(), PurchaseActivity::class.java)
            .putExtra("benefits", setOf(LicenseBenefit.RemoveWatermark, LicenseBenefit.MemberEffects).toBenefitFlags())
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        idle()

        val options = activity.findViewById<RecyclerView>(R.id.purchaseOptions)
        // Measuring and laying out the list creates its row views, so getChildAt(0) is not null.
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        options.layout(0, 0, 1080, 1920)
        assertEquals(1, options.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.monthly_plan),
            options.getChildAt(0).findViewById<TextView>(R.id.purchaseLabel).text.toString())

        activity.findViewById<Button>(R.id.continueButton).performClick()
        idle()

        // Continue does not end in a purchase: the screen does not finish and no benefit is
        // recorded.
        assertFalse(activity.isFinishing)
        assertTrue(LicenseManager.licenseBenefits.isEmpty())
    }
}
