/*
 * Fills one card of the sample project list: bind sizes the card and image to a width-by-width
 * square, loads the image, sets the title and its colour, and points the download button at the
 * project's link.
 */
package app.onboarding

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.image.ImageRequests
import com.facebook.drawee.view.SimpleDraweeView
import app.localization.localizedText
import com.prinovo.motioz.R.id as ViewIds

internal class SampleProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(
        info: SampleProjectInfo,
        width: Int,
        onDownloadClick: (sampleProjectLink: String) -> Unit
    ) {
        itemView.findViewById<CardView>(ViewIds.cardView).layoutParams.width = width
        itemView.findViewById<CardView>(ViewIds.cardView).layoutParams.height = width
        itemView.findViewById<SimpleDraweeView>(ViewIds.image).layoutParams.width = width
        itemView.findViewById<SimpleDraweeView>(ViewIds.image).layoutParams.height = width
        // Animated images start playing as soon as they load.
        itemView.findViewById<SimpleDraweeView>(ViewIds.image).controller = ImageRequests.newControllerBuilder()
            .setUri(info.image)
            .setAutoPlayAnimations(true)
            .build()

        itemView.findViewById<TextView>(ViewIds.title).text = info.title.localizedText(itemView.context)
        // Color.parseColor throws IllegalArgumentException when textColor is not a colour string
        // like #RRGGBB.
        itemView.findViewById<TextView>(ViewIds.title).setTextColor(Color.parseColor(info.textColor))
        // Replacing the listener on each bind keeps a reused row from sending an earlier project's
        // link.
        itemView.findViewById<View>(ViewIds.downloadButton).setOnClickListener {
            onDownloadClick.invoke(info.projectLink)
        }
    }
}
