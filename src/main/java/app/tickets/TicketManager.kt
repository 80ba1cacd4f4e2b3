/*
 * Keeps the signed-in user's removeWatermark ticket document cached through a Firestore snapshot
 * listener. subscribe drops any earlier registration and attaches the listener. Each snapshot that
 * has numeric count and denom fields replaces skuTicket and notifies the weakly held
 * HiddenChangeListeners. A missing document clears skuTicket. hasWatermarkRemoval then reads the
 * cached count.
 */
package app.tickets

import app.net.logDebug
import com.prinovo.account.SKUTicket
import com.prinovo.account.TicketType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import java.lang.ref.WeakReference

/**
 * Handles user's tickets, right now only has one kind of ticket
 */
object TicketManager {
    val instance: TicketManager
        get() = this

    private object TicketSnapshotListener : EventListener<DocumentSnapshot> {

        /**
         * Event handler to manage current tickets of user
         */
        override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
            if (error != null) {
                // On a listen error, skuTicket keeps its previous value.
                TicketManager.logDebug { "Listen failed. $error" }
                return
            }

            // Pending writes mean the snapshot reflects a local change the server has not yet
            // confirmed. MetadataChanges.INCLUDE makes such metadata-only changes fire events too.
            val isLocal = snapshot != null && snapshot.metadata?.hasPendingWrites() == true

            if (snapshot != null && snapshot.exists()) {
                val data = snapshot.data
                // Firestore returns integer fields as Long, so a field of any other type gives
                // null and the update is skipped.
                val count = data?.get("count") as? Long
                val denom = data?.get("denom") as? Long

                if (count != null && denom != null) {
                    skuTicket = SKUTicket(TicketType.RemoveWatermark, count.toInt(), denom.toInt())

                    listeners.forEach {
                        // References whose listener was garbage-collected are skipped but stay in
                        // the list.
                        val refer = it.get() ?: return@forEach
                        refer.onHiddenChanged(isLocal)
                    }
                }
            } else {
                TicketManager.logDebug { "Current data: null" }
                // Clearing the ticket here does not notify listeners.
                skuTicket = null
            }
        }
    }

    private var listeners = mutableListOf<WeakReference<HiddenChangeListener>>()
    fun addListener(listener: HiddenChangeListener) {
        listeners.add(WeakReference(listener))
    }
    /**
     * Compares each referent with ==; cleared references return null and are not removed here.
     */
    fun removeListener(listener: HiddenChangeListener) = listeners.removeAll {
        it.get() == listener
    }

    var skuTicket: SKUTicket? = null
    private var registration: ListenerRegistration? = null

    /**
     * Subscribe to tickets
     */
    fun subscribe(auth: FirebaseAuth) {
        // Removing the old registration first means repeated calls never leave two active
        // listeners.
        registration?.remove()
        registration = null

        // With no signed-in user nothing is subscribed, and skuTicket keeps its last value.
        val userRef = auth.currentUser ?: return

        registration = FirebaseFirestore.getInstance().collection("account")
                .document(userRef.uid)
                .collection("tickets")
                .document("removeWatermark")
                .addSnapshotListener(MetadataChanges.INCLUDE,
                        TicketSnapshotListener)
    }

    /**
     * Whether user has watermark removal ticket
     */
    fun hasWatermarkRemoval() = ((skuTicket?.count) ?: 0) > 0
}
