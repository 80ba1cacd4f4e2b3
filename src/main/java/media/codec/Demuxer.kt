/*
 * Declares the contract for splitting a media container into tracks and reading their encoded
 * samples. Callers point it at a byte range of an open file, inspect the described tracks, and
 * obtain one SampleReader per track that fills a ByteBuffer and reports a ReadResult. Timestamps
 * can be mapped between device and media clocks, and release ends use.
 */
package media.codec

import android.media.MediaFormat
import java.io.FileDescriptor
import java.nio.ByteBuffer

interface Demuxer {

  val tracks: List<Track>
  val videoTracks: List<Track.Video>

  /**
   * The offset and length select a byte range inside the descriptor.
   */
  fun setDataSource(fileDescriptor: FileDescriptor, startOffset: Long, length: Long)
  /**
   * The bufferSize sets the reader's sample buffer size.
   */
  fun createReader(track: Track, bufferSize: Int): SampleReader
  fun convertToMediaTime(deviceTime: Long): Long
  fun convertToDeviceTime(mediaTime: Long): Long
  fun release()

  interface SampleReader {
    fun read(dest: ByteBuffer): ReadResult
  }

  /**
   * Being sealed lets a when over Track cover all four kinds without an else branch.
   */
  sealed class Track {
    abstract val index: Int
    abstract val mime: String
    abstract val mediaFormat: MediaFormat

    /**
     * A null maxInputSize or decoderName stands for a value that is absent.
     */
    data class Video(
      override val index: Int,
      override val mime: String,
      val maxInputSize: Int?,
      override val mediaFormat: MediaFormat,
      val decoderName: String?,
      val alternateDecoders: List<String>,
      val width: Int,
      val height: Int,
      val colorFormat: Int?
    ) : Track()

    data class Audio(
      override val index: Int,
      override val mime: String,
      val maxInputSize: Int?,
      override val mediaFormat: MediaFormat,
      val decoderName: String?,
      val sampleRate: Int,
      val channelCount: Int,
      val pcmEncoding: Int
    ) : Track()

    data class Subtitle(
      override val index: Int,
      override val mime: String,
      val maxInputSize: Int?,
      override val mediaFormat: MediaFormat,
      val language: String
    ) : Track()

    data class Unknown(
      override val index: Int,
      override val mime: String,
      val maxInputSize: Int?,
      override val mediaFormat: MediaFormat
    ) : Track()
  }
}
