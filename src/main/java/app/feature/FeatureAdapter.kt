/*
 * Shows the feature list in a RecyclerView as an endless loop: the item count is Int.MAX_VALUE and
 * each position maps back into the list by modulo. Each holder inflates the given item layout and
 * loads the feature's icon through Fresco with animations auto-playing. The label comes from a
 * string resource or, when labelRes is 0, from the plain label string.
 */
package app.feature

import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import app.core.inflateLayout

import com.prinovo.motioz.R
import com.facebook.drawee.view.SimpleDraweeView

import com.facebook.drawee.backends.pipeline.Fresco

class FeatureAdapter(private val featureList: List<FeatureInfo>, private val mItemLayout: Int) : RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder>() {

    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        // positions wrap around the list for endless scrolling
        holder.bind(featureList[position % featureList.size])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {

        return FeatureViewHolder(parent.inflateLayout(mItemLayout))
    }

    override fun getItemCount(): Int {
        // The list must not be empty, because onBindViewHolder takes the position modulo its size.
        return Int.MAX_VALUE
    }


    class FeatureViewHolder(itemView:View) :RecyclerView.ViewHolder(itemView){
        fun bind(featureInfo:FeatureInfo) {
            val iconView = itemView.findViewById<SimpleDraweeView>(R.id.feature_icon)
            val labelView = itemView.findViewById<AppCompatTextView>(R.id.feature_label)
            iconView.controller = Fresco.newDraweeControllerBuilder().setUri(featureInfo.icon).setAutoPlayAnimations(true).build()

            if (featureInfo.labelRes != 0) {
                labelView.setText(featureInfo.labelRes)
            } else {
                labelView.text = featureInfo.label
            }
        }
    }

}
