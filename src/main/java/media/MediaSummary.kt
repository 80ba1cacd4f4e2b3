/*
 * Holds the metadata for one media item as a single data class, and only type must be supplied
 * when it is built. Every other property defaults to Uri.EMPTY, zero or null, so a caller fills in
 * only the fields that apply to that kind of media.
 */
package media

import android.net.Uri

/**
 * All properties are in the primary constructor, so the generated equals, hashCode and copy cover
 * every one of them; because most are var, changing one after the object is stored in a set or map
 * key changes its hash.
 */
data class MediaSummary(
    var uri: Uri = Uri.EMPTY,
    val type: MediaType,
    var id: Long = 0,
    var mime: String? = null,
    var title: String? = null,
    var description: String? = null,
    var displayName: String? = null,
    var album: String? = null,
    var albumId: Long = 0,
    var albumArt: String? = null,
    var artist: String? = null,
    var composer: String? = null,
    var bucketDisplayName: String? = null,
    var bucketId: String? = null,
    var orientation: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    var duration: Long = 0,
    var size: Long = 0,
    @Suppress("MemberVisibilityCanBePrivate") val childCount: Int = 0,
    var dateTaken: Long = 0,
    var dateAdded: Long = 0,
    var dateModified: Long = 0,
    var isAlarm: Int = 0,
    var isMusic: Int = 0,
    var isNotification: Int = 0,
    var isPodcast: Int = 0,
    var isRingtone: Int = 0,
    var genreName: String? = null,
    var genreId: Long = 0
) {
    /**
     * Replaces the generated toString and labels the output "MediaSummaryInfo", not the class
     * name; it lists every property in declaration order, so a new constructor property must be
     * added here too to appear in logs.
     */
    override fun toString(): String {
        return "MediaSummaryInfo(" +
                "uri=$uri, " +
                "type=$type, " +
                "id=$id, " +
                "mime=$mime, " +
                "title=$title, " +
                "description=$description, " +
                "displayName=$displayName, " +
                "album=$album, " +
                "albumId=$albumId, " +
                "albumArt=$albumArt, " +
                "artist=$artist, " +
                "composer=$composer, " +
                "bucketDisplayName=$bucketDisplayName, " +
                "bucketId=$bucketId, " +
                "orientation=$orientation, " +
                "width=$width, " +
                "height=$height, " +
                "duration=$duration, " +
                "size=$size, " +
                "childCount=$childCount, " +
                "dateTaken=$dateTaken, " +
                "dateAdded=$dateAdded, " +
                "dateModified=$dateModified, " +
                "isAlarm=$isAlarm, " +
                "isMusic=$isMusic, " +
                "isNotification=$isNotification, " +
                "isPodcast=$isPodcast, " +
                "isRingtone=$isRingtone, " +
                "genreName=$genreName, " +
                "genreId=$genreId" +
                ")"
    }
}
