/*
 * Reads image, video and audio rows from the media store into MediaSummary objects, one query per
 * requested type, and offers ways to order and group them. queryMedia runs query with no selection
 * or sort, re-sorts the results newest first and then appends the bundled samples, so samples
 * always come after the store's items. Each cursor row becomes a summary through toSummary, which
 * reads every column through two lookups that turn missing or NULL columns into null or 0. prepare
 * is a separate pass that writes genre fields into summaries already built. prepareForTimeline
 * takes such a list and inserts a BUCKET heading at each change of calendar day.
 */
package media

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.mediabrowser.MediaUtils
import com.prinovo.motioz.R
import sample.media.formatSampleLabel
import sample.media.sampleMediaInfos
import java.util.Calendar

/** Which rows of the media store to read, and in what order. */
class MediaQuery(val selection: String? = null, val selectionArgs: Array<String>? = null, val sortOrder: String? = null) {
    /**
     * Ready-made queries; neither uses selectionArgs, since the music selection compares with a
     * literal.
     */
    companion object {
        /** Music only, by title. */
        fun songQuery() = MediaQuery("${MediaStore.Audio.AudioColumns.IS_MUSIC} != 0", null, "${MediaStore.MediaColumns.TITLE} ASC")

        /** Every audio file, by album, for grouping into buckets. */
        fun bucketQuery() = MediaQuery(null, null, "${MediaStore.Audio.AudioColumns.ALBUM} ASC")
    }
}

/** Reads images, videos and audio from the device's media store. */
object MediaListUtil {

    /**
     * BUCKET has no table of its own, so it maps to null and query skips it.
     */
    private fun contentUri(type: MediaType): Uri? = when (type) {
        MediaType.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        MediaType.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        MediaType.BUCKET -> null
    }

    /** Every item of the given types, newest first, then the app's samples of those types. */
    fun queryMedia(context: Context, types: Set<MediaType>): List<MediaSummary> =
        query(context, types).sortedByDescending { it.dateTaken } + sampleMedia(context, types)

    /** The samples bundled with the app, in one album, each in the sizes it is offered at. */
    private fun sampleMedia(context: Context, types: Set<MediaType>) = sampleMediaInfos.filter { it.type in types }.map {
        // Every sample gets the same fixed bucketId and the localized samples label, so all of
        // them group as one album.
        MediaSummary(uri = it.uri, type = it.type, mime = it.entity.mimeType, title = it.entityLabel, displayName = it.formatSampleLabel(),
            bucketId = "samplemedia", bucketDisplayName = context.getString(R.string.mediabrowser_samples), width = it.width, height = it.height)
    }

    /**
     * Runs the same selection and sort against each type's table in turn, in the set's iteration
     * order, and appends each cursor's rows in cursor order. A null cursor adds nothing, and use
     * closes each cursor even when reading throws.
     */
    fun query(context: Context, types: Set<MediaType>, mediaQuery: MediaQuery = MediaQuery()): List<MediaSummary> {
        val list = ArrayList<MediaSummary>()
        for (type in types) {
            val base = contentUri(type) ?: continue
            // The projection is null, so every column comes back, and toSummary picks the ones it
            // needs by name.
            context.contentResolver.query(base, null, mediaQuery.selection, mediaQuery.selectionArgs, mediaQuery.sortOrder)?.use { c ->
                while (c.moveToNext()) list.add(c.toSummary(base, type))
            }
        }
        // The result is empty when types is empty or holds only BUCKET.
        return list
    }

    /**
     * getColumnIndex gives -1 for a column the table lacks. That case, and a NULL value, give null
     * here rather than an exception, so audio-only columns can be read from image rows.
     */
    private fun Cursor.string(column: String): String? = getColumnIndex(column).let { if (it < 0 || isNull(it)) null else getString(it) }
    /**
     * Same rule for numbers: a missing column or NULL value reads as 0. A row without DATE_TAKEN
     * therefore sorts as the oldest.
     */
    private fun Cursor.long(column: String): Long = getColumnIndex(column).let { if (it < 0 || isNull(it)) 0 else getLong(it) }

    /**
     * The item URI is the table URI with _ID appended, so id 42 on the images table gives that
     * table's URI followed by /42.
     */
    private fun Cursor.toSummary(base: Uri, type: MediaType): MediaSummary {
        // Read once and used for both the uri and the id field.
        val id = long(MediaStore.MediaColumns._ID)
        return MediaSummary(
            uri = ContentUris.withAppendedId(base, id),
            type = type,
            id = id,
            mime = string(MediaStore.MediaColumns.MIME_TYPE),
            title = string(MediaStore.MediaColumns.TITLE),
            description = string(MediaStore.Images.ImageColumns.DESCRIPTION),
            displayName = string(MediaStore.MediaColumns.DISPLAY_NAME),
            album = string(MediaStore.Audio.AudioColumns.ALBUM),
            albumId = long(MediaStore.Audio.AudioColumns.ALBUM_ID),
            artist = string(MediaStore.Audio.AudioColumns.ARTIST),
            composer = string(MediaStore.Audio.AudioColumns.COMPOSER),
            bucketDisplayName = string(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME),
            bucketId = string(MediaStore.MediaColumns.BUCKET_ID),
            orientation = long(MediaStore.MediaColumns.ORIENTATION).toInt(),
            width = long(MediaStore.MediaColumns.WIDTH).toInt(),
            height = long(MediaStore.MediaColumns.HEIGHT).toInt(),
            duration = long(MediaStore.MediaColumns.DURATION),
            size = long(MediaStore.MediaColumns.SIZE),
            dateTaken = long(MediaStore.MediaColumns.DATE_TAKEN),
            dateAdded = long(MediaStore.MediaColumns.DATE_ADDED),
            dateModified = long(MediaStore.MediaColumns.DATE_MODIFIED),
            isAlarm = long(MediaStore.Audio.AudioColumns.IS_ALARM).toInt(),
            isMusic = long(MediaStore.Audio.AudioColumns.IS_MUSIC).toInt(),
            isNotification = long(MediaStore.Audio.AudioColumns.IS_NOTIFICATION).toInt(),
            isPodcast = long(MediaStore.Audio.AudioColumns.IS_PODCAST).toInt(),
            isRingtone = long(MediaStore.Audio.AudioColumns.IS_RINGTONE).toInt()
        )
    }

    /** Fills in each audio item's genre from the media store. */
    fun prepare(list: List<MediaSummary>, context: Context) {
        // Issues one genre query per item in the list, whatever its type, so the cost grows with
        // the list size.
        for (item in list) {
            // The id is narrowed to Int because this lookup takes an Int id.
            context.contentResolver.query(MediaStore.Audio.Genres.getContentUriForAudioId("external", item.id.toInt()),
                arrayOf(MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME), null, null, null)?.use {
                // Only the first genre row is used. With no rows, the item's genre fields are left
                // as they were.
                if (it.moveToFirst()) {
                    // The indexes follow the projection order: 0 is _ID and 1 is NAME.
                    item.genreId = it.getLong(0)
                    item.genreName = it.getString(1)
                }
            }
        }
    }

    /** Newest first, with a BUCKET heading dated like the items before each day's items; the undated samples are left out. */
    fun prepareForTimeline(list: List<MediaSummary>): List<MediaSummary> {
        // Headings are items of type BUCKET carrying only a dateTaken, so callers tell them apart
        // by type.
        val result = ArrayList<MediaSummary>()
        // -1 matches no day key, so the first item always gets a heading.
        var lastDay = -1L
        // Re-sorts here, so the input order does not matter.
        for (item in list.filterNot(MediaUtils::isDemo).sortedByDescending { it.dateTaken }) {
            // Day key is year * 1000 + day of year, e.g. year Y, day 45 gives Y*1000+45. Day of
            // year is at most 366, so keys from different years never collide.
            // Calendar.getInstance uses the default time zone, so days split at local midnight.
            val day = Calendar.getInstance().apply { timeInMillis = item.dateTaken }.let { it.get(Calendar.YEAR) * 1000L + it.get(Calendar.DAY_OF_YEAR) }
            // Items are sorted by time, so each day's items are contiguous and a key change marks
            // a new day. For three items over two days the result holds five entries: heading,
            // item, item, heading, item.
            if (day != lastDay) {
                // The heading takes the time of the newest item of its day.
                result.add(MediaSummary(type = MediaType.BUCKET, dateTaken = item.dateTaken))
                lastDay = day
            }
            // Every input item is kept, after its day's heading.
            result.add(item)
        }
        // An empty input, or one with only filtered-out items, gives an empty list.
        return result
    }
}
