/*
 * Shows the signed-in user's watermark-removal ticket history and keeps it live while the fragment
 * is started. onStart registers an auth listener that attaches or replaces a Firestore snapshot
 * listener on the user's transactions collection. It also registers a listener that lets
 * TicketManager subscribe on auth changes, and adds this fragment to TicketManager as a
 * HiddenChangeListener. Each snapshot is parsed into rows that keep only RemoveWatermark tickets,
 * sorted newest first and pushed into the HistoryAdapter that onViewCreated installs. onStop
 * removes these listeners and the Firestore registration, so updates arrive only between onStart
 * and onStop.
 */
package app.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import app.core.inflateLayout
import app.net.isNetworkConnected
import app.net.logDebug
import app.tickets.ACTicket
import app.tickets.ACTransactionTicket
import app.tickets.HiddenChangeListener
import app.tickets.TicketAction
import app.tickets.TicketEventKind
import app.tickets.TicketManager
import com.prinovo.account.TicketType
import com.prinovo.motioz.R
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class HistoryFragment() : Fragment(), HiddenChangeListener {
    /**
     * Holds the last list pushed to the adapter. It is also the adapter's initial list when the
     * view is created, so a recreated view starts with the previous rows.
     */
    private var items: List<ACTransactionTicket> = emptyList()

    /**
     * Firestore registration for the current user's transactions. It is null when signed out or
     * stopped, and it is replaced rather than stacked on each auth change.
     */
    private var listenerRegistration: ListenerRegistration? = null

    // Held so that onStop removes the same listener instances that onStart added
    private val authListener = FirebaseAuth.AuthStateListener { auth -> loadHistory(auth) }
    private val ticketAuthListener = FirebaseAuth.AuthStateListener { TicketManager.subscribe(it) }

    private fun loadHistory(auth: FirebaseAuth){
        // The empty-state views stay hidden until a snapshot arrives and shows there is nothing to
        // list.
        requireView().findViewById<AppCompatImageView>(ViewIds.emptyImage).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(ViewIds.emptyText).visibility =  View.INVISIBLE
        val user = auth.currentUser

        if(user != null ){
            // Drops the previous registration first, because the auth listener can fire more than
            // once while the fragment is started.
            listenerRegistration?.remove()
            listenerRegistration = null
            val index = FirebaseFirestore.getInstance().collection("account")
                    .document(user.uid)

            listenerRegistration = index
                .collection("transactions")
                .addSnapshotListener(object: EventListener<QuerySnapshot>{
                    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
                        if(error != null){
                            this@HistoryFragment.logDebug { "Listen failed. $error" }
                            return
                        }

                        snapshot?.also { querySnapshot: QuerySnapshot ->

                            val docs = querySnapshot.documents.mapNotNull outer@{ doc ->
                                val data = doc.data

                                // The type field must match a TicketEventKind name exactly.
                                // Documents with an unknown type or without a timestamp are
                                // skipped.
                                val eventKind = (data?.get("type") as? String)?.let { type -> TicketEventKind.values().firstOrNull { it.name == type } }
                                val timestamp = data?.get("timestamp") as? Timestamp

                                if(eventKind == null || timestamp == null) {
                                    return@outer null
                                }

                                // Pairs the action with the parsed tickets. Kinds not listed here
                                // return null, so they never become rows.
                                val addedTickets = when(eventKind){
                                    TicketEventKind.purchase,
                                    TicketEventKind.promo,
                                    TicketEventKind.reward,
                                    TicketEventKind.event -> {
                                        val added = data?.get("addedTickets")
                                        val addTickets = (added as? List<*>)?.mapNotNull { entry ->
                                            val addTicket = (entry as? Map<*, *>)
                                            val ticketType = (addTicket?.get("ticketType") as? String)
                                            val type = ticketType?.let { TicketType.fromValue(it)}
                                            val count = (addTicket?.get("count") as? Long)
                                            val denom = (addTicket?.get("denom") as? Long)
                                            // Added counts are stored with a denominator and
                                            // divided as Longs, so count 250 with denom 100 shows
                                            // as 2. Entries missing any of the three fields are
                                            // dropped.
                                            if (type != null && count != null && denom != null) ACTicket(type, count / denom) else null
                                        } ?: emptyList()
                                        TicketAction.Add to addTickets
                                    }
                                    TicketEventKind.consume -> {
                                        val consumed = data?.get("consumedTickets")
                                        val consumeTickets = (consumed as? List<*>)?.mapNotNull { entry ->
                                            val consumeTicket = (entry as? Map<*, *>)
                                            val ticketType = (consumeTicket?.get("ticketType") as? String)
                                            val type = ticketType?.let { TicketType.fromValue(it)}
                                            val count = (consumeTicket?.get("count") as? Long)
                                            // Consumed entries carry no denominator, so their
                                            // count is used as is.
                                            if (type != null && count != null) ACTicket(type, count) else null
                                        } ?: emptyList()
                                        TicketAction.Consume to consumeTickets
                                    }
                                    else -> return@outer null
                                }
                                // Only RemoveWatermark tickets count toward a row; a transaction
                                // with none of them is left out of the list.
                                val filteredTickets = addedTickets.second.filter { it.type == TicketType.RemoveWatermark }

                                if(filteredTickets.isNotEmpty()){
                                    ACTransactionTicket(doc.id, eventKind, timestamp, filteredTickets, addedTickets.first)
                                } else {
                                    null
                                }
                            }
                            // The arguments to compareValues are swapped so that rows sort by
                            // timestamp descending, newest first.
                            submitItems(docs.sortedWith(Comparator { first, second -> compareValues(second.timestamp, first.timestamp) }))
                            if( items.isEmpty()) {
                                // The empty state is shown only when there are no rows and the
                                // device is offline. An empty list while online keeps it hidden.
                                if (context?.isNetworkConnected() != true) {
                                    requireView().findViewById<AppCompatImageView>(ViewIds.emptyImage).visibility = View.VISIBLE
                                    requireView().findViewById<TextView>(ViewIds.emptyText).visibility =  View.VISIBLE
                                }
                            } else{
                                requireView().findViewById<AppCompatImageView>(ViewIds.emptyImage).visibility =  View.INVISIBLE
                                requireView().findViewById<TextView>(ViewIds.emptyText).visibility =  View.INVISIBLE
                            }
                        }
                    }
                })
        } else {
            // When signed out, listening stops, and the rows already shown stay as they are.
            listenerRegistration?.remove()
            listenerRegistration = null
        }
    }

    private fun submitItems(list: List<ACTransactionTicket>) {
        // Skips the refresh when the new list equals the current one element by element, which
        // avoids a full redraw on unchanged snapshots.
        if(list != this.items && !isDetached) {
            this.items = list
            val adapter  = requireView().findViewById<RecyclerView>(ViewIds.historyList).adapter as? HistoryAdapter
            adapter?.apply {
                setItems(this@HistoryFragment.items)
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns no view when there is no container to inflate into.
        return container?.let {
            it.inflateLayout(R.layout.ac_history_fragment)
        }
    }

    override fun onStart() {
        super.onStart()
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
        TicketManager.let { ticketManager ->
            FirebaseAuth.getInstance().addAuthStateListener(ticketAuthListener)
            ticketManager.addListener(this)

        }
    }

    override fun onStop() {
        super.onStop()
        FirebaseAuth.getInstance().removeAuthStateListener(authListener)
        TicketManager.let { ticketManager ->
            FirebaseAuth.getInstance().removeAuthStateListener(ticketAuthListener)
            ticketManager.removeListener(this)

        }

        // The Firestore listener is removed here too, because with the auth listener gone nothing
        // would replace or remove it.
        listenerRegistration?.remove()
        listenerRegistration = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(ViewIds.backButton).setOnClickListener {
            fragmentManager?.popBackStack()
        }
        requireView().findViewById<RecyclerView>(ViewIds.historyList).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter starts from the fragment's current items; later snapshots reach it through
        // submitItems.
        requireView().findViewById<RecyclerView>(ViewIds.historyList).adapter = HistoryAdapter(items)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Refreshes only when the fragment becomes visible.
        if(hidden) return

        TicketManager.skuTicket?.let {
            // Shows whole tickets by dividing count by denom as integers, so 500 and 100 give "5".
            requireView().findViewById<TextView>(ViewIds.ticketCountText).text = "${it.count/it.denom}"
        }
    }

    companion object
}
