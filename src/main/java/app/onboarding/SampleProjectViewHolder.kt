package app.onboarding

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import imaging.ImageRequests
import kotlinx.android.synthetic.main.sampleproject_item.view.*
import localization.localizedText

internal class SampleProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(
        info: SampleProjectInfo,
        width: Int,
        onDownloadClick: (sampleProjectLink: String) -> Unit
    ) {
        // Card and image get the same width in both dimensions, so each item shows as a square.
        itemView.cardView.layoutParams.width = width
        itemView.cardView.layoutParams.height = width
        itemView.image.layoutParams.width = width
        itemView.image.layoutParams.height = width
        itemView.image.controller = ImageRequests.newControllerBuilder()
            .setUri(info.image)
            .setAutoPlayAnimations(true)
            .build()

        itemView.title.text = info.title.localizedText(itemView.context)
        // Color.parseColor throws IllegalArgumentException if textColor is not a color string it
        // recognises.
        itemView.title.setTextColor(Color.parseColor(info.textColor))
        itemView.downloadButton.setOnClickListener {
            onDownloadClick.invoke(info.projectLink)
        }
    }
}
