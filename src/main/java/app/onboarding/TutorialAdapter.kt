/*
 * Adapts TutorialCommonGuideItem entries into tutorial_common_item rows. Each item's optional
 * resource id becomes an android.resource URI, which TutorialViewHolder plays.
 */
package app.onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R
import java.util.ArrayList

class TutorialAdapter (val list: ArrayList<TutorialCommonGuideItem>, val context: Context) : RecyclerView.Adapter<TutorialViewHolder>() {

    override fun onBindViewHolder(holder: TutorialViewHolder, position: Int) {
        val uri = list[position].imgName?.let { "android.resource://" + context.packageName + '/' + list[position].imgName }
        holder.bind(list[position], uri)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return TutorialViewHolder(
            inflater.inflate(R.layout.tutorial_common_item, parent, false)
        )
    }

    override fun getItemCount(): Int = list.size
}
