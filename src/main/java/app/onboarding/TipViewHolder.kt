package app.onboarding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.imageloading.ImageRequests
import app.localization.localize
import kotlinx.android.synthetic.main.tip_item.view.*

class TipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(info: BenefitItem) {
        val request = ImageRequests.builder()
            .setSource(info.imageUrl)
            .setProgressive(true)
            .build()
        itemView.bh.controller = request
        // Title and description are localized with this row's context on every bind.
        itemView.ch.text = info.title.localize(itemView.context)
        itemView.ah.text = info.description.localize(itemView.context)
    }
}
