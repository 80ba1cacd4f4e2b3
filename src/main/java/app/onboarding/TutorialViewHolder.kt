package app.onboarding

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.tutorial_common_item.view.*

class TutorialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(info: TutorialCommonGuideItem, uri: String?) {
        // A null colour leaves the background as it already is.
        info.bgColor?.let { itemView.e4.setBackgroundColor(it) }
        info.title?.let {
            itemView.f4.text = it
        } ?: run {
            itemView.f4.visibility = View.GONE
        }
        itemView.d4.text = info.desc
        info.bottomDesc?.let {
            itemView.c4.text = info.bottomDesc
        } ?: run {
            itemView.c4.visibility = View.GONE
        }

        uri?.let {
            itemView.g4.setVideoURI(Uri.parse(uri))
            itemView.g4.requestFocus()
            // Playback can only start once the media is prepared.
            itemView.g4.setOnPreparedListener(LoopingPlayerListener)
        } ?: run {
            itemView.g4.visibility = View.GONE
        }
    }

    // A single stateless listener shared by every holder; it acts only on the player it is handed.
    internal object LoopingPlayerListener : MediaPlayer.OnPreparedListener {
        override fun onPrepared(mp: MediaPlayer) {
            mp.start()
            mp.isLooping = true
        }
    }
}
