/*
 * Groups tickets under one id, with event kind, timestamp and action.
 */
package app.tickets

import com.google.firebase.Timestamp

data class ACTransactionTicket(
        val tid: String,
        val transactionType: app.tickets.TicketEventKind,
        val timestamp: Timestamp,
        val acTickets: List<ACTicket>,
        val acHistoryType: TicketAction
)
