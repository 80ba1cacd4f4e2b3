/*
 * Signs a new user in on the account screen and writes ticket and transaction documents for that
 * user. It checks that watermark removal needs a ticket count above zero, and that the history
 * list shows only known transaction types, with the count divided by denom.
 */
package app.history

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.tickets.TicketManager
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.prinovo.app.motion.activities.MyAccountActivity
import com.prinovo.app.motion.activities.layOut
import com.prinovo.app.motion.activities.signInAsNewUser
import com.prinovo.motioz.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import signin.signOut

@RunWith(RobolectricTestRunner::class)
class HistoryFragmentTest {
    /**
     * Runs the main looper's pending tasks so listener callbacks land before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun reset() {
        // Signs out after each test so the next one starts without a user.
        signOut()
        idle()
    }

    @Test
    fun aTicketTransactionShowsInTheHistoryAndOnlyACountAboveZeroLiftsTheWatermark() {
        val activity = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        idle()
        activity.signInAsNewUser()
        // Documents are keyed by the signed-in user's uid.
        val account = FirebaseFirestore.getInstance().collection("account").document(FirebaseAuth.getInstance().currentUser!!.uid)
        val ticket = account.collection("tickets").document("removeWatermark")
        assertFalse(TicketManager.hasWatermarkRemoval())
        // A ticket document with count 0 must not lift the watermark.
        ticket.set(mapOf("count" to 0L, "denom" to 100L))
        idle()
        assertFalse(TicketManager.hasWatermarkRemoval())

        // A kind of transaction that this version doesn't know is left out
        account.collection("transactions").document("t0").set(mapOf("type" to "giftCard", "timestamp" to Timestamp.now()))
        account.collection("transactions").document("t1").set(mapOf("type" to "purchase", "timestamp" to Timestamp.now(),
            "addedTickets" to listOf(mapOf("ticketType" to "removeWatermark", "count" to 300L, "denom" to 100L))))
        // Count 300 with denom 100 is three tickets, so the watermark is lifted.
        ticket.set(mapOf("count" to 300L, "denom" to 100L))
        idle()
        assertTrue(TicketManager.hasWatermarkRemoval())

        val licenses = activity.findViewById<RecyclerView>(R.id.licenseList)
        layOut(licenses)
        // The ticket button on the last license row opens the history.
        licenses.getChildAt(licenses.childCount - 1).findViewById<View>(R.id.ticketButton).performClick()
        idle()
        val history = activity.findViewById<RecyclerView>(R.id.historyList)
        layOut(history)
        // One entry: the giftCard transaction is left out.
        assertEquals(1, history.adapter!!.itemCount)
        // 300 / 100 shown as "+ 3".
        assertEquals("+ 3", history.getChildAt(0).findViewById<TextView>(R.id.amountText).text.toString())
        assertEquals(activity.getString(R.string.purchase_watermark_removal_ticket),
            history.getChildAt(0).findViewById<TextView>(R.id.titleText).text.toString())
    }
}
