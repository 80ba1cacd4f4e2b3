/*
 * Shows ticket transactions in a RecyclerView, with one row per ACTransactionTicket.
 * onCreateViewHolder inflates the row layout. onBindViewHolder passes the item at that position to
 * the holder's bind, which totals the transaction's ticket counts and fills in the title, the
 * signed amount and the date. setItems only swaps the backing list, so the caller must notify the
 * adapter afterwards before rows redraw.
 */
package app.history

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import app.core.inflateLayout
import app.tickets.ACTicket
import app.tickets.ACTransactionTicket
import app.tickets.TicketAction
import com.prinovo.account.TicketType
import com.prinovo.motioz.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class HistoryAdapter(private var items: List<ACTransactionTicket>) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>(){

    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Adds up the counts of every ticket in the list, whatever its type, and wraps the sum as
         * one RemoveWatermark ticket. For example, counts 2 and 3 give a ticket of count 5, and an
         * empty list gives 0.
         */
        private fun getRemoveWatermarkTotal(acTickets: List<ACTicket>): ACTicket {
            var total: Long = 0
            acTickets.forEach{
                total += it.count
            }
            return ACTicket(TicketType.RemoveWatermark, total)

        }

        @SuppressLint("SetTextI18n")
        fun bind(data: ACTransactionTicket){

            val sumTickets = getRemoveWatermarkTotal(data.acTickets)
            // Add rows show a black "+ n" and Consume rows a red "- n". The text color is set in
            // both branches because a recycled row view keeps whatever color it was last given.
            when(data.acHistoryType){
                TicketAction.Add -> {
                    itemView.findViewById<TextView>(ViewIds.amountText).setTextColor(Color.BLACK)
                    itemView.findViewById<TextView>(ViewIds.titleText).text = itemView.resources.getString(R.string.purchase_watermark_removal_ticket)
                    itemView.findViewById<TextView>(ViewIds.amountText).text = "+ ${sumTickets.count}"
                }
                TicketAction.Consume -> {
                    itemView.findViewById<TextView>(ViewIds.amountText).setTextColor(Color.RED)
                    itemView.findViewById<TextView>(ViewIds.titleText).text = itemView.resources.getString(R.string.use_watermark_removal_ticket)
                    itemView.findViewById<TextView>(ViewIds.amountText).text = "- ${sumTickets.count}"
                }
            }

            val sdfTime = SimpleDateFormat("HH:mm", Locale.getDefault())
            val sdfDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())

            // Shows the date in the locale's medium style, then the time in 24-hour form, for
            // example "14:05".
            itemView.findViewById<TextView>(ViewIds.dateText).text = "${sdfDate.format(data.timestamp.toDate())} ${sdfTime.format(data.timestamp.toDate())}"
        }
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        return HistoryViewHolder(parent.inflateLayout(R.layout.ac_history_item))
    }

    /**
     * Replaces the list without notifying the RecyclerView; HistoryFragment calls
     * notifyDataSetChanged right after this.
     */
    fun setItems(members: List<ACTransactionTicket>) {
        items = members
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
