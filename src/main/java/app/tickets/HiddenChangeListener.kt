package app.tickets

/** Told when the user's tickets change; [hidden] is true when the change is local and not yet on the server. */
interface HiddenChangeListener {
    fun onHiddenChanged(hidden: Boolean)
}

/** How a ticket transaction came about, as the server writes it. */
enum class TicketEventKind { purchase, promo, reward, event, consume }

/** Whether a transaction added tickets or used them. */
enum class TicketAction { Add, Consume }
