/*
 * Sets a remote-config default for the purchase prompt, starts the home screen twice, and expects
 * PurchaseInduceActivity to be launched on the second start only. The prompt lists the configured
 * effect. Its OK button starts PurchaseActivity with every purchase benefit and finishes the
 * prompt. The purchase screen is then set up from that intent and is expected to stay open.
 */
package com.prinovo.app.motion.activities

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.prinovo.app.motion.activities.main.MainActivity
import com.prinovo.account.LicenseBenefit
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseInduceActivityTest {
    @Test
    fun theBackEndsPromptOpensAtEverySecondStartAndContinuesToThePurchaseScreenWithMemberBenefits() {
        // The test expects an interval of 2 with no initial delay to skip the first start and
        // prompt on the second.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("iap_popup" to
            """{"type":"a","content":["com.prinovo.effects.posterize"],"interval":2,"initial_delay_days":0}"""))
        fun promptAtStart() = Robolectric.buildActivity(MainActivity::class.java).setup().get().let { home ->
            generateSequence { shadowOf(home).nextStartedActivity }.firstOrNull { it.component!!.className == PurchaseInduceActivity::class.java.name }
        }
        assertNull(promptAtStart())
        // The second start's intent is the one the prompt is built from.
        val prompt = Robolectric.buildActivity(PurchaseInduceActivity::class.java, promptAtStart()).setup()
        val activity = prompt.get()
        val features = activity.findViewById<RecyclerView>(R.id.featureList)
        layOut(features)
        // The configured effect id is expected to appear as "Posterize" in the first row.
        assertEquals("Posterize", features.getChildAt(0).findViewById<TextView>(R.id.feature_label).text.toString())

        activity.findViewById<Button>(R.id.ok).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PurchaseActivity::class.java.name, request.intent.component!!.className)
        // The benefits are decoded from the long flag extra, which reads as 0 when the extra is
        // absent.
        val benefits = LicenseBenefit.fromFlags(request.intent.getLongExtra("benefits", 0L))
        assertEquals(LicenseBenefit.purchaseBenefits().toSet(), benefits)
        assertTrue(LicenseBenefit.MemberEffects in benefits)
        assertTrue(activity.isFinishing)
        // The finished prompt is taken through the rest of its lifecycle before the purchase
        // screen is built.
        prompt.pause().stop().destroy()

        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java, request.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(purchase.isFinishing)
    }
}
