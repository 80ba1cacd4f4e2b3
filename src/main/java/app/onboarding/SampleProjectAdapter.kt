/*
 * Shows sample projects as square cards in a RecyclerView: each row is inflated from one layout,
 * then bound by the view holder with the item width and download callback given to the
 * constructor.
 */
package app.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R

internal class SampleProjectAdapter(
    private val sampleProjectList: ArrayList<SampleProjectInfo>,
    private val itemWidth:Int,
    private val onDownloadClick: (sampleProjectLink: String) -> Unit)
    : RecyclerView.Adapter<SampleProjectViewHolder>() {

    override fun onBindViewHolder(holder: SampleProjectViewHolder, position: Int) {
        holder.bind(sampleProjectList[position], itemWidth, onDownloadClick)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SampleProjectViewHolder {
        // False leaves attaching the row to the RecyclerView, which adds it itself.
        return SampleProjectViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.sampleproject_item, parent, false))
    }

    override fun getItemCount(): Int {
        return sampleProjectList.size
    }
}
