package app.mediabrowser

import android.net.Uri
import android.view.View
import media.MediaSummary
import sample.media.MediaSchemes
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The thread the browser lists load their media and thumbnails on. */
object ThreadPools {
    private val background = Executors.newSingleThreadExecutor()

    fun background(): Executor = background
}

object MediaSelectionUtil {
    /** The items as the browser lists them: newest first. */
    fun prepareForBrowser(list: List<MediaSummary>): List<MediaSummary> = list.sortedByDescending { it.dateTaken }
}

/** The media picked so far. */
object MediaSelection {
    val selected = LinkedHashSet<Uri>()

    fun isSelected(media: MediaSummary) = media.uri in selected
}

/** Which media each list row shows, so a change to that media can redraw the row. */
object MediaTracker {
    private val rows = WeakHashMap<View, Pair<MediaSummary, () -> Unit>>()

    fun track(view: View, media: MediaSummary, update: () -> Unit) {
        rows[view] = media to update
    }

    fun untrack(view: View) {
        rows.remove(view)
    }

    /** Redraws the rows that show media with this uri. */
    fun changed(uri: Uri) = rows.values.filter { it.first.uri == uri }.forEach { it.second() }
}

object MediaUtils {
    /** Media that does not come from the device's own media store. */
    fun isDemo(media: MediaSummary) = media.uri.scheme != MediaSchemes.content.scheme()
}
