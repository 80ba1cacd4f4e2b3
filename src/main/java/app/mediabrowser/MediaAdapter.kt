/*
 * Binds MediaSummary items into RecyclerView rows that share the album item layout, showing a
 * thumbnail, a video marker, a title line and an info line. Audio items show their title and
 * artist, and other items show their bucket name and child count. The selection is kept as
 * selectedUri, and every change to it rebinds all rows so that each recomputes its selected state.
 * Thumbnails load as in the album list: loadThumbnail on a background pool from Android Q, Fresco
 * before that, with a view tag that drops results for rows rebound in the meantime.
 */
package app.mediabrowser

import android.net.Uri
import android.os.Build
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import app.core.BackgroundTask
import app.core.inflateLayout
import app.net.logErrorLazy
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.prinovo.motioz.R
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import media.MediaSummary
import media.MediaType
import java.io.IOException

class MediaAdapter(
    private var mediaList: List<MediaSummary>,
    val onItemClicked: (MediaSummary) -> Unit
) : RecyclerView.Adapter<MediaAdapter.AlbumViewHolder>() {

    /** The item picked in the list, shown selected; null for none. */
    var selectedUri: Uri? = null
        set(value) {
            field = value
            // A full rebind is needed because the selected state is only set inside bind; a change
            // of selection otherwise moves no highlight.
            notifyDataSetChanged()
        }

    /** Where the selected item sits in the list; -1 for none. */
    val currentIndex: Int get() = mediaList.indexOfFirst { it.uri == selectedUri }

    fun getItem(index: Int): MediaSummary = mediaList[index]

    /**
     * The holder is inner so that bind can read selectedUri from the adapter.
     */
    inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(info: MediaSummary) {
            itemView.findViewById<TextView>(ViewIds.albumTitle).let {
                // Radius 2 with no offset draws a soft outline behind the text in the given
                // colour.
                it.setShadowLayer(2f, 0f, 0f, 0x55000000)
            }
            itemView.findViewById<TextView>(ViewIds.albumInfo).let {
                it.setShadowLayer(2f, 0f, 0f, 0x55000000)
            }

            // loadThumbnail needs API 29; older versions use the Fresco drawee below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                itemView.findViewById<AppCompatImageView>(ViewIds.albumThumbnail).apply {
                    tag = info.id
                    visibility = View.VISIBLE
                }
                itemView.findViewById<SimpleDraweeView>(ViewIds.albumDraweeThumbnail).let {
                    it.visibility = View.GONE
                }


                BackgroundTask.start(ThreadPools.background()) {
                    try {
                        // On failure the IOException is logged and null returned, so only a loaded
                        // bitmap reaches onResult.
                        itemView.context.contentResolver.loadThumbnail(info.uri, Size(200,200), null)
                    } catch (e : IOException) {
                        logErrorLazy { "loadThumbnail Error : $e" }
                        e.printStackTrace()
                        null
                    }
                }.onResult {
                    // Null leaves the previous image; the tag check skips a bitmap once the holder
                    // shows another item.
                    it?.let {
                        // The view may have been rebound to another item while loading
                        if(itemView.findViewById<AppCompatImageView>(ViewIds.albumThumbnail).tag == info.id) {
                            itemView.findViewById<AppCompatImageView>(ViewIds.albumThumbnail).setImageBitmap(it)
                        }
                    }
                }
            } else {
                itemView.findViewById<AppCompatImageView>(ViewIds.albumThumbnail).let {
                    it.visibility = View.GONE
                }
                itemView.findViewById<SimpleDraweeView>(ViewIds.albumDraweeThumbnail).let {
                    it.visibility = View.VISIBLE

                    // Initializes Fresco once, on the first bind that needs it.
                    if (!Fresco.hasBeenInitialized()) Fresco.initialize(it.context)
                    it.setImageRequest(
                        ImageRequestBuilder.newBuilderWithSource(info.uri)
                            .apply {
                                setAutoRotateEnabled(true)
                                setResizeOptions(ResizeOptions(200, 200))
                            }.build()
                    )
                }
            }

            itemView.findViewById<ImageView>(ViewIds.videoIndicator).let {
                // INVISIBLE keeps the indicator's space for non-video items.
                it.visibility = if(info.type == MediaType.VIDEO) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }

            // A song shows its title and artist, as the audio browser lists it; an album its name and size.
            val song = info.type == MediaType.AUDIO
            itemView.findViewById<TextView>(ViewIds.albumTitle).let {
                // An audio item falls back from title to displayName to ""; any other item uses
                // bucketDisplayName or "".
                it.text = (if (song) info.title ?: info.displayName else info.bucketDisplayName) ?: ""
            }
            itemView.findViewById<TextView>(ViewIds.albumInfo).let {
                // An audio item with a null artist shows an empty line; an album with childCount 5
                // that is not a demo shows "5".
                it.text = if (song) info.artist ?: "" else "${info.childCount}" + (if(MediaUtils.isDemo(info)) " (DEMO)" else "")
            }
            // This is set on every bind, so a recycled holder does not keep an earlier item's
            // selection.
            itemView.isSelected = info.uri == selectedUri
            // The click only reports the item; the highlight moves only when a caller assigns
            // selectedUri.
            itemView.setOnClickListener {
                onItemClicked(info)
            }
            // When the tracker fires, it rewrites the info line using the same format as the initial
            // bind.
            MediaTracker.track(itemView, info) {
                itemView.findViewById<TextView>(ViewIds.albumInfo).let {
                    it.text = if (song) info.artist ?: "" else "${info.childCount}" + (if(MediaUtils.isDemo(info)) " (DEMO)" else "")
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        // Every row uses the one album item layout, whatever the viewType.
        return parent.inflateLayout(R.layout.mediabrowser_visual_album_item).let {
            AlbumViewHolder(it)
        }
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        // Positions map one to one onto mediaList, since this adapter has no header row.
        holder.bind(mediaList[position])
    }

    override fun getItemCount(): Int = mediaList.size
}
