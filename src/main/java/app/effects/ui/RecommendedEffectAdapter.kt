package app.effects.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.EffectIdSets
import com.prinovo.motioz.R.id as ViewIds
import app.core.inflateLayout as inflate
import androidx.core.content.ContextCompat as DrawableLoader
import app.image.ImageRequests
import app.localization.localize
import app.net.logDebug
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.account.SpecialEvent
import com.prinovo.account.findActiveSpecialEvent
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.motioz.R
import com.facebook.drawee.view.SimpleDraweeView

class RecommendedEffectAdapter(
    val list: List<VisualEffect>,
    val onItemClick: ((List<VisualEffect>, Int, String) -> Unit)?
) : RecyclerView.Adapter<RecommendedEffectAdapter.RecommendedEffectHolder>() {

    inner class RecommendedEffectHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(position: Int, effect: VisualEffect) {
            val memberIcon = itemView.findViewById<AppCompatImageView>(ViewIds.recommendMemberIcon)
            if(EffectIdSets.memberEffectIds().contains(effect.id)) {
                // the result of the benefit lookup is not used
                LicenseManager.licenseBenefits.contains(LicenseBenefit.MemberEffects)
                memberIcon.visibility = View.VISIBLE
            } else {
                memberIcon.visibility = View.GONE
            }

            val proIcon = itemView.findViewById<AppCompatImageView>(ViewIds.recommendProIcon)
            if(EffectIdSets.memberEffectIds().contains(effect.id)) {
                LicenseManager.licenseBenefits.contains(LicenseBenefit.MemberEffects)
            }
            // The pro icon is hidden for every effect.
            proIcon.visibility = View.GONE

            val activeEvent = LicenseManager.findActiveSpecialEvent(LicenseBenefit.MemberEffects)
            // The event badge appears only when an active special event exists for member effects
            // and its id equals the current event id; otherwise the regular members icon is used.
            val showEventBadge = activeEvent != null && activeEvent.eventId == SpecialEvent.currentEventId()
            val eventBedge = if(showEventBadge) {
                DrawableLoader.getDrawable(itemView.context, R.drawable.ic_event_bedge)
            } else {
                DrawableLoader.getDrawable(itemView.context, R.drawable.ic_members_small)
            }
            memberIcon.setImageDrawable(eventBedge)

            val name = effect.localizedStrings.localize(itemView.context, effect.name)
            itemView.findViewById<TextView>(ViewIds.recommendEffectName).text = name

            effect.thumbnail?.let {
                var uriToUse = it

                // file:///android_asset/... is loaded through the asset: scheme
                if (it.scheme == "file") {
                    val segs = it.pathSegments
                    if (segs.firstOrNull() == "android_asset") {
                        val newPath = segs.drop(1).joinToString("/")
                        uriToUse = it.buildUpon()
                            .scheme("asset")
                            .path(newPath)
                            .build()
                    }
                }

                logDebug(this){"FXThumbnail: ${effect.thumbnail} -> $uriToUse"}

                // Visibility is reset here because a recycled holder may have been made INVISIBLE
                // for an effect without a thumbnail.
                itemView.findViewById<SimpleDraweeView>(ViewIds.recommendThumbnail)
                    .visibility = View.VISIBLE

                val controller = ImageRequests.newBuilder()
                    .withUri(uriToUse)
                    .autoRotate(true)
                    .build()
                itemView.findViewById<SimpleDraweeView>(ViewIds.recommendThumbnail).controller =
                    controller
            } ?: run {
                // Runs only for a null thumbnail, since the let block yields Unit; INVISIBLE keeps
                // the thumbnail's layout space.
                itemView.findViewById<SimpleDraweeView>(ViewIds.recommendThumbnail).visibility =
                    View.INVISIBLE
            }

            // The listener is replaced on each bind, so a recycled row reports the position it was
            // last bound to.
            itemView.setOnClickListener{
                onItemClick?.invoke(list, position, "recommend")
            }
        }

    }

    override fun onBindViewHolder(holder: RecommendedEffectHolder, position: Int) {
        // position comes from RecyclerView within 0 until getItemCount, which is list.size.
        holder.bind(position, list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendedEffectHolder {
        // viewType is ignored: every row uses the same layout.
        val v = parent.inflate(R.layout.effect_recommand_item)
        return RecommendedEffectHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
