/*
 * Binds a list of MediaSummary items to RecyclerView rows of two kinds: media tiles and date
 * section headings. The layout resource id returned by getItemViewType is also the view type, so
 * onCreateViewHolder inflates it directly and MediaViewHolder.bind uses it to pick the binding
 * branch. On API 29 and above, tiles load their thumbnail through ContentResolver on a background
 * pool, and a view tag drops results that arrive after the holder was rebound. Older versions hand
 * a resized request to a Fresco drawee instead. Clicks go to onItemClicked, and MediaTracker gets
 * a block that refreshes the selection indicator.
 */
package app.mediabrowser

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
import com.prinovo.app.motion.scene.formatTimeMillis
import com.prinovo.motioz.R
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import media.MediaSummary
import media.MediaType
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import com.facebook.drawee.backends.pipeline.Fresco

internal class MediaBrowserAdapter(
  private var items: List<MediaSummary>,
  val onItemClicked: (MediaSummary) -> Unit
) : RecyclerView.Adapter<MediaBrowserAdapter.MediaViewHolder>() {

  override fun onBindViewHolder(holder: MediaViewHolder, position: Int) = holder.bind(items[position])

  /**
   * viewType is a layout id, so it is inflated as is and kept in the holder so bind knows which
   * views exist.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MediaViewHolder(parent.inflateLayout(viewType), viewType)

  override fun getItemCount() = items.size

  /**
   * IMAGE and VIDEO return the same layout id, so their holders are recycled for each other.
   */
  override fun getItemViewType(position: Int) = when(items[position].type) {
    MediaType.IMAGE -> R.layout.mediabrowser_visual_item
    MediaType.VIDEO -> R.layout.mediabrowser_visual_item
    MediaType.AUDIO -> TODO()
    MediaType.BUCKET -> R.layout.mediabrowser_section_heading
  }

  inner class MediaViewHolder(itemView: View, private val viewType: Int) : RecyclerView.ViewHolder(itemView) {
    fun bind(media: MediaSummary) {
      when(viewType) {
        R.layout.mediabrowser_visual_item -> {
          // Fresco must be initialized before any drawee is used, so this runs on the first tile
          // bind whatever the API level.
          if (!Fresco.hasBeenInitialized()) Fresco.initialize(itemView.context)
          itemView.findViewById<TextView>(ViewIds.duration).setShadowLayer(2f, 0f, 0f, 0x55000000)
          if(Build.VERSION.SDK_INT >= 29) {
            itemView.findViewById<AppCompatImageView>(ViewIds.thumbnail).visibility = View.VISIBLE
            // The media id stored as the tag is compared when the thumbnail arrives, since the
            // holder may be bound again meanwhile.
            itemView.findViewById<AppCompatImageView>(ViewIds.thumbnail).tag = media.id
            itemView.findViewById<SimpleDraweeView>(ViewIds.thumbnailDrawee).visibility = View.GONE

            // loadThumbnail does blocking I/O, so it runs on the background pool; an IOException
            // is logged and yields null, which onResult then skips.
            val task = BackgroundTask.start(ThreadPools.background()) {
              try {
                itemView.context.contentResolver.loadThumbnail(media.uri, Size(200, 200), null)
              } catch(thr: IOException) {
                logErrorLazy(this@MediaViewHolder) { "loadThumbnail Error : $thr" }
                thr.printStackTrace()
                null
              }
            }
            task.onResult {
              // the holder may have been rebound to other media while the thumbnail loaded
              if(it != null && itemView.findViewById<AppCompatImageView>(ViewIds.thumbnail).tag == media.id) {
                itemView.findViewById<AppCompatImageView>(ViewIds.thumbnail).setImageBitmap(it)
              }
            }

          } else {
            // Both views get their visibility set on every bind because a recycled holder may have
            // last been bound on the other path.
            itemView.findViewById<AppCompatImageView>(ViewIds.thumbnail).visibility = View.GONE
            itemView.findViewById<SimpleDraweeView>(ViewIds.thumbnailDrawee).visibility = View.VISIBLE
            itemView.findViewById<SimpleDraweeView>(ViewIds.thumbnailDrawee).setImageRequest(ImageRequestBuilder.newBuilderWithSource(media.uri).apply {
              setAutoRotateEnabled(true)
              setResizeOptions(ResizeOptions(200, 200))
            }.build())
          }
          itemView.findViewById<TextView>(ViewIds.displayName).apply {
            // A null display name is shown as "?".
            text = media.displayName ?: "?"
          }
          itemView.findViewById<ImageView>(ViewIds.videoIndicator).apply {
            // INVISIBLE rather than GONE keeps the indicator's space, so the tile layout stays the
            // same for images and videos.
            visibility = if(media.type == MediaType.VIDEO) View.VISIBLE else View.INVISIBLE
          }
          itemView.findViewById<TextView>(ViewIds.selectedIndicator).apply {
            visibility = if(MediaSelection.isSelected(media)) View.VISIBLE else View.GONE
          }
          itemView.findViewById<TextView>(ViewIds.duration).apply {
            // Non-video tiles get empty text so that a recycled holder does not keep a previous
            // video's duration.
            text = if(media.type == MediaType.VIDEO) formatTimeMillis(media.duration.toInt(), "hhh:mm:ss") else ""
          }
          itemView.setOnClickListener {
            onItemClicked(media)
          }
          // The block repeats the selection check, so MediaTracker can update the indicator
          // without the item being rebound.
          MediaTracker.track(itemView, media) {
            itemView.findViewById<TextView>(ViewIds.selectedIndicator).apply {
              visibility = if(MediaSelection.isSelected(media)) View.VISIBLE else View.GONE
            }
          }
        }
        R.layout.mediabrowser_section_heading -> {
          itemView.findViewById<TextView>(ViewIds.headingDate).apply {
            // dateTaken is read as epoch milliseconds and shown as a long date in the default
            // locale.
            text = SimpleDateFormat.getDateInstance(DateFormat.LONG).format(Date(media.dateTaken))
          }
        }
      }

    }
  }
}
