/*
 * Shows element recommendations in a RecyclerView behind one fixed leading row that calls the
 * download callback. Reassigning recommendations refreshes the whole adapter, and each bound row
 * sets its own click handler. Clicking a recommendation records its id in AppPreferences before
 * passing it on.
 */
package app.onboarding

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.inflateLayout
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import com.facebook.drawee.view.SimpleDraweeView
import com.prinovo.motioz.R.id as ViewIds
import kotlin.properties.Delegates

class RecommendationAdapter(val onDownloadClicked: ()->Unit, val onElementClicked: (ElementLibrary.Recommendation)->Unit) : RecyclerView.Adapter<RecommendationAdapter.RecommendationViewHolder>() {
    /**
     * Only assigning a new list fires notifyDataSetChanged; changing the current list in place
     * does not.
     */
    var recommendations by Delegates.observable(listOf<ElementLibrary.Recommendation>()) { _, _, _ -> notifyDataSetChanged()}

    override fun onBindViewHolder(holder: RecommendationViewHolder, position: Int) {
        // Position 0 is the download row and the rest shift by one, so position 3 shows
        // recommendations[2].
        holder.bind(if (position < 1) null else recommendations[position - 1])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendationViewHolder {
        return RecommendationViewHolder(
            parent.inflateLayout(R.layout.element_recommendation, false)
        )
    }

    /**
     * Plus one for the leading row, so an empty list still shows one item.
     */
    override fun getItemCount(): Int = recommendations.size + 1

    inner class RecommendationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val n6 = itemView.findViewById<SimpleDraweeView>(ViewIds.n6)
        private val v5 = itemView.findViewById<View>(ViewIds.v5)
        private val ib = itemView.findViewById<View>(ViewIds.ib)

        fun bind(q: ElementLibrary.Recommendation?) {
            if (q == null) {
                n6.visibility = View.INVISIBLE
                v5.visibility = View.VISIBLE
                ib.visibility = View.INVISIBLE
                itemView.setOnClickListener { onDownloadClicked() }
            } else {
                n6.visibility = View.VISIBLE
                v5.visibility = View.INVISIBLE
                ib.visibility = if (q.new) View.VISIBLE else View.INVISIBLE
                n6.setImageURI(q.thumbnail, null)
                itemView.setOnClickListener {
                    // This only changes the view; a later rebind sets ib again from q.new.
                    ib.visibility = View.INVISIBLE
                    AppPreferences.seenElementDownloads.put(q.id, -1)
                    onElementClicked(q)
                }
            }
        }
    }
}
