/*
 * Collects track descriptors for a composition, one media file per call, reading each file's info
 * through MediaFactory to fill in defaults that the caller's TrackOptions leave unset. Both add
 * methods resolve timing, volume and id the same way, and append to tracks only after the id
 * passes the duplicate check. An unreadable file, or a file without audio in the audio method,
 * adds nothing and raises nothing. trackIds and nextTrackId are shared by both methods, so
 * automatic ids are unique across audio and video.
 */
package app.media

import android.net.Uri
import app.core.ContextProvider
import media.MediaFactory
import media.MediaFile
import java.io.FileNotFoundException

class MediaCompBuilder(private val contentResolver: ContextProvider) {
    var framesPerHundredSeconds: Int? = null
    /**
     * Public and mutable; entries added here directly bypass trackIds, leaving duplicates to be
     * caught by the check in MediaComp's init.
     */
    val tracks = mutableListOf<TrackDescriptor>()
    private val trackIds = mutableSetOf<Long>()
    private var nextTrackId = 1L

    fun addAudioTrack(uri: Uri, options: TrackOptions.() -> Unit) {
        val trackOptions = TrackOptions().apply(options)
        // A FileNotFoundException, a SecurityException, or a result that is not a MediaFile ends
        // the call without adding a track.
        val mediaFile = try { (MediaFactory.readMediaInfo(this.contentResolver, uri) as? MediaFile) } catch (ex: FileNotFoundException) { null } catch (ex: SecurityException) { null } ?: return
        if (!MediaFactory.hasAudio(mediaFile)) return
        val startSeconds = (trackOptions.startSeconds ?: 0.0)
        val endSeconds = (trackOptions.endSeconds ?: (mediaFile.durationUs / 1e6))
        val trimStartSeconds = (trackOptions.trimStartSeconds ?: 0.0)
        // trimEnd defaults to trimStart plus length, or else trimStart plus end minus start; e.g.
        // a 12.5 s file with start 2 and trimStart 1 gives end 12.5 and trimEnd 1 + 10.5 = 11.5.
        val trimEndSeconds = (trackOptions.trimEndSeconds ?: (trackOptions.length?.toDouble() ?: (endSeconds - startSeconds)) + trimStartSeconds)

        // Precedence: a volume function, then a constant volume, then 1.0 at every time.
        val volumeFunction = trackOptions.volume ?: trackOptions.constantVolume?.let{ volume -> { _: Long -> volume.toFloat() } } ?: { _: Long -> 1.0f }

        // An explicit id does not advance the counter; automatic ids skip ids already taken.
        val id = trackOptions.id ?: generateSequence { nextTrackId++ }.first { it !in trackIds }
        // Seconds become nanoseconds by multiplying by 1e9 and truncating toward zero; audio
        // tracks get 30 frames per hundred seconds here regardless of the option.
        val track = TrackDescriptor(
            id = id,
            kind = TrackDescriptor.TrackKind.Audio,
            uri = uri,
            startNs = (startSeconds * 1e9).toLong(),
            endNs = (endSeconds * 1e9).toLong(),
            trimStartNs = (trimStartSeconds * 1e9).toLong(),
            trimEndNs = (trimEndSeconds * 1e9).toLong(),
            muted = trackOptions.muted ?: false,
            speed = trackOptions.speed ?: 1.0f,
            volume = volumeFunction,
            framesPerHundredSeconds = 30
        )
        // Only an explicit id can fail here, with IllegalStateException, since generated ids skip
        // taken ones; the built track is then discarded.
        check(id !in trackIds) { "Duplicate ID: ${id}" }
        trackIds.add(id)
        tracks.add(track)
    }

    fun addVideoTrack(uri: Uri, options: TrackOptions.() -> Unit) {
        val trackOptions = TrackOptions().apply(options)
        val mediaFile = try { (MediaFactory.readMediaInfo(this.contentResolver, uri) as? MediaFile) } catch (ex: FileNotFoundException) { null } catch (ex: SecurityException) { null } ?: return
        val source = mediaFile.videoInfo?.also { it.frameRate }
        val startSeconds = (trackOptions.startSeconds ?: 0.0)
        val endSeconds = (trackOptions.endSeconds ?: (mediaFile.durationUs / 1e6))
        val trimStartSeconds = (trackOptions.trimStartSeconds ?: 0.0)
        val trimEndSeconds = (trackOptions.trimEndSeconds ?: (trackOptions.length?.toDouble() ?: (endSeconds - startSeconds)) + trimStartSeconds)

        val volumeFunction: ((Long) -> Float) = trackOptions.volume ?: trackOptions.constantVolume?.let{ volume -> { _: Long -> volume.toFloat() } } ?: { _: Long -> 1.0f }

        // Same id rule as addAudioTrack, drawing on the same counter.
        val id = trackOptions.id ?: generateSequence { nextTrackId++ }.first { it !in trackIds }
        // With no option set, the rate is the video's frameRate divided by 100, or 3000 / 100 = 30
        // when the file has no video info.
        val track = TrackDescriptor(
            id = id,
            kind = TrackDescriptor.TrackKind.Video,
            uri = uri,
            startNs = (startSeconds * 1e9).toLong(),
            endNs = (endSeconds * 1e9).toLong(),
            trimStartNs = (trimStartSeconds * 1e9).toLong(),
            trimEndNs = (trimEndSeconds * 1e9).toLong(),
            muted = trackOptions.muted ?: false,
            speed = trackOptions.speed ?: 1.0f,
            volume = volumeFunction,
            framesPerHundredSeconds = trackOptions.framesPerHundredSeconds ?: ((source?.frameRate ?: 3000) / 100)
        )
        check(id !in trackIds) { "Duplicate ID: ${id}" }
        trackIds.add(id)
        tracks.add(track)
    }

}
