/*
 * Fills a RecyclerView with one plain text row per ListItem, using the platform's
 * simple_list_item_1 layout, whose root is a TextView. A row with an effect id shows that effect's
 * localized name; a row without one shows the label for its benefit.
 */
package app.motion.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.localization.localize
import com.prinovo.account.LicenseBenefit
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import com.prinovo.motioz.R

/** The trial list: each row names the effect, or the benefit when the row is not an effect. */
class EffectListAdapter(private val items: List<ListItem>) : RecyclerView.Adapter<EffectListAdapter.Holder>() {
    /**
     * The holder keeps the TextView itself, because the inflated root is cast to TextView when the
     * holder is created.
     */
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val context = holder.text.context
        // When visualEffectById finds nothing for the id, the raw id string is shown; only a null
        // effectId falls through to the benefit labels.
        holder.text.text = item.effectId?.let { id ->
            visualEffectById(id)?.let { it.localizedStrings.localize(context, it.name) } ?: id
        } ?: context.getString(when (item.benefit) {
            LicenseBenefit.RemoveWatermark -> R.string.benefit_remove_watermark
            // MemberEffects and PremiumFeatures share one label.
            LicenseBenefit.MemberEffects, LicenseBenefit.PremiumFeatures -> R.string.benefit_member_effects
            LicenseBenefit.InfiniteProjectSharing -> R.string.benefit_infinite_project_sharing
            LicenseBenefit.FutureMemberFeatures -> R.string.benefit_future_member_features
            LicenseBenefit.ProjectPackageSharing -> R.string.benefit_project_package_sharing
            LicenseBenefit.AdvancedEasing -> R.string.benefit_advanced_easing
            LicenseBenefit.LayerParenting -> R.string.benefit_layer_parenting
            LicenseBenefit.CameraObjects -> R.string.benefit_camera_objects
        })
    }
}
