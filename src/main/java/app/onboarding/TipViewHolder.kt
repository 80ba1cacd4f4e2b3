/*
 * Binds one BenefitItem into a tip row. It builds a progressive image request from imageUrl and
 * installs it as the controller of bh, then sets ch and ah to the title and description, localized
 * through the row's own context.
 */
package app.onboarding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import app.image.ImageRequests
import app.localization.localize
import com.facebook.drawee.view.SimpleDraweeView
import com.prinovo.motioz.R.id as ViewIds

class TipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(info: BenefitItem) {
        val request = ImageRequests.builder()
            .setSource(info.imageUrl)
            .setProgressive(true)
            .build()
        itemView.findViewById<SimpleDraweeView>(ViewIds.bh).controller = request
        itemView.findViewById<TextView>(ViewIds.ch).text = info.title.localize(itemView.context)
        itemView.findViewById<TextView>(ViewIds.ah).text = info.description.localize(itemView.context)
    }
}
