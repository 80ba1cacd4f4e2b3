/*
 * Supplies the rows of an album list, with an optional "All" row at position 0 ahead of the
 * albums. getView reuses or inflates the album item layout and fills it either as that leading row
 * or from a MediaSummary, shifting positions by one when the header is on. From Android Q the
 * thumbnail loads through ContentResolver.loadThumbnail on a background pool, and on older
 * versions through a Fresco drawee. The ImageView tag ties a late bitmap to the row that is still
 * showing that album. Tapping an album row calls onItemClicked and then dismiss, in that order.
 */
package app.mediabrowser

import android.os.Build
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.prinovo.motioz.R.id as ViewIds
import app.core.BackgroundTask
import app.net.logErrorLazy
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.prinovo.motioz.R
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import media.MediaSummary
import media.MediaType
import java.io.IOException

class AlbumAdapter(
    private val list: List<MediaSummary>,
    private val showAllHeader : Boolean,
    val onItemClicked: (MediaSummary) -> Unit,
    val dismiss : () -> Unit
) : BaseAdapter() {
    /**
     * Indexes list directly, with no header offset; getView subtracts the offset before calling,
     * and any other caller passing adapter positions must do the same.
     */
    override fun getItem(position: Int): MediaSummary {
        return list[position]
    }

    /**
     * With the header on, three albums give a count of 4: position 0 is "All" and positions 1 to 3
     * map to list indices 0 to 2.
     */
    override fun getCount(): Int = list.size + (if (showAllHeader) 1 else 0)
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView may be a row last bound as the header or as another album, so each branch
        // resets every visibility, text and listener it relies on.
        val itemView = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.mediabrowser_visual_album_item, parent, false)
        if(position == 0 && showAllHeader) {
            // Leading "All" entry
            itemView.findViewById<AppCompatImageView>(ViewIds.albumThumbnail).let {
                it.visibility = View.GONE
            }
            itemView.findViewById<SimpleDraweeView>(ViewIds.albumDraweeThumbnail).let {
                it.visibility = View.GONE
            }
            itemView.findViewById<TextView>(ViewIds.albumTitle).let {
                it.text = parent.resources.getString(R.string.all)
            }
            itemView.findViewById<TextView>(ViewIds.albumInfo).let {
                it.text = "0"
            }
            itemView.findViewById<ImageView>(ViewIds.videoIndicator).let {
                it.visibility = View.INVISIBLE
            }
            // A recycled album row must not keep that album's click or count updates.
            itemView.setOnClickListener(null)
            MediaTracker.untrack(itemView)

        } else {
            // With the header on, position 2 reads list[1]; with it off, it reads list[2].
            val media = getItem(position - (if (showAllHeader) 1 else 0))

            // loadThumbnail exists only from API 29, so older versions fall through to the Fresco
            // drawee.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                itemView.findViewById<AppCompatImageView>(ViewIds.albumThumbnail).apply {
                    // The tag records which media this row shows now; it is compared again when
                    // the bitmap arrives.
                    tag = media.id
                    visibility = View.VISIBLE
                }
                itemView.findViewById<SimpleDraweeView>(ViewIds.albumDraweeThumbnail).let {
                    it.visibility = View.GONE
                }


                BackgroundTask.start(ThreadPools.background()) {
                    try {
                        // An IOException is logged and turned into null, so onResult sets a bitmap
                        // only on success.
                        itemView.context.contentResolver.loadThumbnail(media.uri, Size(200,200), null)
                    } catch (e : IOException) {
                        logErrorLazy { "loadThumbnail Error : $e" }
                        e.printStackTrace()
                        null
                    }
                }.onResult {
                    // A null result leaves whatever image the view already held.
                    it?.let {
                        // The view may have been rebound to another item while loading
                        if(itemView.findViewById<AppCompatImageView>(ViewIds.albumThumbnail).tag == media.id) {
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
                    // The check lets repeated binds initialize Fresco once, before the drawee
                    // issues its request.
                    if (!Fresco.hasBeenInitialized()) Fresco.initialize(it.context)
                    it.setImageRequest(
                        ImageRequestBuilder.newBuilderWithSource(media.uri)
                            .apply {
                                setAutoRotateEnabled(true)
                                // Decodes at 200x200, the same size requested from loadThumbnail.
                                setResizeOptions(ResizeOptions(200, 200))
                            }.build()
                    )
                }
            }

            itemView.findViewById<ImageView>(ViewIds.videoIndicator).let {
                // INVISIBLE rather than GONE keeps the indicator's layout space for photos as well
                // as videos.
                it.visibility = if(media.type == MediaType.VIDEO) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }

            itemView.findViewById<TextView>(ViewIds.albumTitle).let {
                it.text = media.bucketDisplayName ?: ""
            }
            itemView.findViewById<TextView>(ViewIds.albumInfo).let {
                // A demo item with childCount 12 shows "12 (DEMO)"; any other item shows "12".
                it.text = "${media.childCount}" + (if(MediaUtils.isDemo(media)) " (DEMO)" else "")
            }
            // This replaces any earlier listener, including the null one set by the header branch.
            itemView.setOnClickListener {
                onItemClicked(media)
                dismiss()
            }
            // The callback rewrites the info line from media.childCount in the same format as
            // above; the header branch untracks the view so a recycled row stops taking these
            // updates.
            MediaTracker.track(itemView, media) {
                itemView.findViewById<TextView>(ViewIds.albumInfo).let {
                    it.text = "${media.childCount}" + (if(MediaUtils.isDemo(media)) " (DEMO)" else "")
                }
            }
        }
        return itemView
    }
}
