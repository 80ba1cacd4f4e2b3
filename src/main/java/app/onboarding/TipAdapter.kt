/*
 * Adapts a list of BenefitItem tips for a RecyclerView, with one tip_item row per entry and
 * binding handed to TipViewHolder. The list is kept by reference, so the count reflects its size
 * at each call.
 */
package app.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R
import java.util.ArrayList

class TipAdapter (private val tips: ArrayList<BenefitItem>) : RecyclerView.Adapter<TipViewHolder>() {

    override fun onBindViewHolder(holder: TipViewHolder, position: Int) {
        holder.bind(tips[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return TipViewHolder(
            inflater.inflate(R.layout.tip_item, parent, false)
        )
    }

    override fun getItemCount(): Int = tips.size
}
