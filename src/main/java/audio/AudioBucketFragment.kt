/*
 * A page of the audio browser that reads its mode and optional group key from its arguments, sets
 * its own title, tells the browser activity which page it shows, and lists media handed in later
 * through setMedia. The activity sits at both ends: it gets updateBrowseState when the view is
 * created and onMediaSelected on a tap. It has to call setMedia after the view exists, because an
 * earlier call does nothing. newInstance builds the arguments, and the mode among them is
 * required.
 */
package audio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.inflateLayout
import com.prinovo.app.motion.activities.audiobrowser.AudioBrowserActivity4_0
import com.prinovo.app.motion.activities.mediabrowser.BucketMode
import com.prinovo.app.motion.persist.AppPreferences.AudioBrowserMode
import com.prinovo.motioz.R
import media.MediaSummary
import media.MediaType

/**
 * One page of the audio browser: the groups of a category (albums, artists ...), or the songs of
 * one group or of the songs category. Its list comes from the browser through [setMedia].
 */
class AudioBucketFragment : Fragment() {

    /**
     * Read again from the arguments on every access; it throws if "mode" is missing or is not the
     * name of an AudioBrowserMode.
     */
    private val mode get() = AudioBrowserMode.valueOf(requireArguments().getString("mode")!!)

    /**
     * Each call replaces the adapter with a new one; when there is no view yet, the safe calls
     * skip the update and the media is dropped.
     */
    fun setMedia(media: List<MediaSummary>) {
        view?.findViewById<RecyclerView>(R.id.bucketList)?.adapter = AudioItemAdapter(media, mode)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_audio_bucket, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        // The first key found wins, in this order, so a bundle with both albumId and artist
        // becomes an album page; with none of the keys the page gets NONE and an empty id.
        val (bucketMode, bucketId) = when {
            args.containsKey("albumId") -> BucketMode.ALBUMS to args.getLong("albumId").toString()
            args.containsKey("artist") -> BucketMode.ARTISTS to args.getString("artist")!!
            args.containsKey("genreId") -> BucketMode.GENRES to args.getLong("genreId").toString()
            args.containsKey("bucketId") -> BucketMode.FOLDERS to args.getString("bucketId")!!
            else -> BucketMode.NONE to ""
        }
        // A stored title wins, which newInstance sets to the first non-null of album title,
        // artist, genre name and bucket name; otherwise the mode picks a string, and FOLDERS falls
        // back to the enum name.
        view.findViewById<TextView>(R.id.bucketTitle).text = args.getString("title") ?: when (mode) {
            AudioBrowserMode.SONGS -> getString(R.string.audiobrowser_songs)
            AudioBrowserMode.ALBUMS -> getString(R.string.audiobrowser_albums)
            AudioBrowserMode.ARTISTS -> getString(R.string.audiobrowser_artists)
            AudioBrowserMode.GENRES -> getString(R.string.audiobrowser_genres)
            AudioBrowserMode.FOLDERS -> mode.name
        }
        view.findViewById<RecyclerView>(R.id.bucketList).layoutManager = LinearLayoutManager(requireContext())
        (requireActivity() as AudioBrowserActivity4_0).updateBrowseState(mode, bucketMode, bucketId)
    }

    /** Songs show title and artist; groups show their name and how many songs they hold. */
    private inner class AudioItemAdapter(val items: List<MediaSummary>, val mode: AudioBrowserMode) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(parent.inflateLayout(R.layout.audio_bucket_item)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // A group (a BUCKET item) takes its name from the field that matches the page mode and
            // shows its child count, so an album with childCount 12 shows its album name and "12".
            // A song shows its title, or its display name when it has no title, along with its
            // artist.
            val (title, info) = if (item.type == MediaType.BUCKET) when (mode) {
                AudioBrowserMode.ALBUMS -> item.album
                AudioBrowserMode.ARTISTS -> item.artist
                AudioBrowserMode.GENRES -> item.genreName
                else -> item.bucketDisplayName
            } to item.childCount.toString() else (item.title ?: item.displayName) to item.artist
            // A missing title shows "?" and missing info shows empty text, so a recycled row never
            // keeps the text of an earlier item.
            holder.itemView.findViewById<TextView>(R.id.audioItemTitle).text = title ?: "?"
            holder.itemView.findViewById<TextView>(R.id.audioItemInfo).text = info ?: ""
            holder.itemView.setOnClickListener { (requireActivity() as AudioBrowserActivity4_0).onMediaSelected(item) }
        }

        override fun getItemCount() = items.size
    }

    companion object {
        fun newInstance(mode: String, albumId: Long? = null, albumTitle: String? = null, artist: String? = null,
                        genreId: Long? = null, genreName: String? = null, bucketId: String? = null, bucketName: String? = null) =
            AudioBucketFragment().apply {
                // The "title" key is always put, possibly as null, so getString("title") returns
                // null and the mode-based fallback applies.
                arguments = bundleOf("mode" to mode, "title" to (albumTitle ?: artist ?: genreName ?: bucketName)).apply {
                    albumId?.let { putLong("albumId", it) }
                    artist?.let { putString("artist", it) }
                    genreId?.let { putLong("genreId", it) }
                    bucketId?.let { putString("bucketId", it) }
                }
            }
    }
}
