/*
 * Pairs a ticket type with a count of that ticket.
 */
package app.tickets

import com.prinovo.account.TicketType

data class ACTicket(val type: TicketType, val count: Long)
