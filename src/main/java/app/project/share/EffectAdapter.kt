/*
 * Binds a fixed list of visual effects to RecyclerView cards. Each bind sets a promo icon for ids
 * found in a billing set, the localized name and description, the title of the first matching
 * non-built-in category, and a Fresco thumbnail. Views are looked up by id on every bind instead
 * of being kept in the holder.
 */
package app.project.share

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.EffectIdSets
import com.prinovo.motioz.R.id as ViewIds
import app.localization.getLocalizedName
import app.net.logDebug
import app.preview.gesture.EffectCategories
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.motioz.R
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.drawee.backends.pipeline.Fresco

internal class EffectAdapter(private val effects: List<VisualEffect>) : RecyclerView.Adapter<EffectAdapter.EffectViewHolder>() {

    class EffectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        val effect = effects[position]
        val promo =
                holder.itemView.findViewById<AppCompatImageView>(ViewIds.promoIcon)
        /**
         * Visibility is set in both branches because recycled views keep whatever state they had
         * before.
         */
        if(EffectIdSets.getIds().contains(effect.id)){
            promo.visibility = View.VISIBLE
        }else{
            promo.visibility = View.GONE
        }
        holder.itemView.findViewById<TextView>(ViewIds.effectName).text = getLocalizedName(effect.localizedStrings, holder.itemView.context, effect.name)
        holder.itemView.findViewById<TextView>(ViewIds.effectDesc).text = getLocalizedName(effect.localizedStrings, holder.itemView.context, effect.desc)

        /**
         * Each category predicate gets null as its second argument, and the first non-built-in
         * match wins, so category order decides ties.
         */
        val effectCategory = EffectCategories.getAll().firstOrNull { !it.builtIn && (it.predicate)(effect, null) }
        /**
         * Shows a question mark when no category matches or the match has no title resource.
         */
        if(effectCategory?.titleRes == null){
            holder.itemView.findViewById<TextView>(ViewIds.effectCategory).text = "?"
        }else{
            holder.itemView.findViewById<TextView>(ViewIds.effectCategory).setText(effectCategory?.titleRes ?: 0)
        }

        if(effect.thumbnail !=null) {
            val thumbnailUri = effect.thumbnail!!.let { uri ->
                if (uri.scheme == "file" && uri.pathSegments.firstOrNull() == "android_asset") {
                    uri.buildUpon().scheme("asset").path(uri.pathSegments.drop(1).joinToString("/")).build()
                } else uri
            }
            logDebug(this) { "FXThumbnail: ${effect.thumbnail} -> ${thumbnailUri.toString()}" }
            holder.itemView.findViewById<SimpleDraweeView>(ViewIds.effectThumbnail).visibility = View.VISIBLE
            holder.itemView.findViewById<SimpleDraweeView>(ViewIds.effectThumbnail).controller = Fresco.newDraweeControllerBuilder().setUri(thumbnailUri).setAutoPlayAnimations(true).build()
        }else{
            // Hiding the view keeps a recycled card from showing a previous effect's image.
            holder.itemView.findViewById<SimpleDraweeView>(ViewIds.effectThumbnail).visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself, and the parent only
        // supplies layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.homecard_effect_item, parent, false)
        return EffectViewHolder(view)
    }

    override fun getItemCount() = effects.size
}
