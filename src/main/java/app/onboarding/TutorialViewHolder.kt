/*
 * Fills one tutorial row from a TutorialCommonGuideItem and an optional video URI. Each optional
 * part shows its view when present and sets it GONE when null, so a recycled row gets its
 * visibility reset on every bind. A video, when given, starts on its own and loops through the
 * shared LoopingPlayerListener.
 */
package app.onboarding

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import android.widget.VideoView
import com.prinovo.motioz.R.id as ViewIds

class TutorialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(info: TutorialCommonGuideItem, uri: String?) {
        // With a null bgColor the background is left as it is, so a recycled row keeps the colour
        // from its previous item.
        info.bgColor?.let { itemView.findViewById<View>(ViewIds.e4).setBackgroundColor(it) }
        info.title?.let {
            itemView.findViewById<TextView>(ViewIds.f4).text = it
            itemView.findViewById<TextView>(ViewIds.f4).visibility = View.VISIBLE
        } ?: run {
            itemView.findViewById<TextView>(ViewIds.f4).visibility = View.GONE
        }
        itemView.findViewById<TextView>(ViewIds.d4).text = info.desc
        info.bottomDesc?.let {
            itemView.findViewById<TextView>(ViewIds.c4).text = info.bottomDesc
            itemView.findViewById<TextView>(ViewIds.c4).visibility = View.VISIBLE
        } ?: run {
            itemView.findViewById<TextView>(ViewIds.c4).visibility = View.GONE
        }

        uri?.let {
            itemView.findViewById<VideoView>(ViewIds.g4).visibility = View.VISIBLE
            itemView.findViewById<VideoView>(ViewIds.g4).setVideoURI(Uri.parse(uri))
            itemView.findViewById<VideoView>(ViewIds.g4).requestFocus()
            // Playback can start only after the VideoView has prepared the media, so start is
            // called from this listener and not directly.
            itemView.findViewById<VideoView>(ViewIds.g4).setOnPreparedListener(LoopingPlayerListener)
        } ?: run {
            itemView.findViewById<VideoView>(ViewIds.g4).visibility = View.GONE
        }
    }

    internal object LoopingPlayerListener : MediaPlayer.OnPreparedListener {
        override fun onPrepared(mp: MediaPlayer) {
            mp.start()
            mp.isLooping = true
        }
    }
}
