/*
 * Reads optional MediaFormat keys into Kotlin values and writes some keys back. Most getters
 * return null when a key is absent. Width, height, sample rate and channel count return 0 instead,
 * which matches the non-null Int fields of Track. One MediaCodecList is built when the file loads
 * and is shared through getCodecList.
 */
package media.codec

import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build

/**
 * Limited to codecs meant for regular buffer-to-buffer use.
 */
private val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)

fun getAacProfile(format: MediaFormat): Int? {
  return if (format.containsKey("aac-profile")) {
    // getInteger throws on a missing key, so the containsKey check must run first.
    format.getInteger("aac-profile")
  } else {
    null
  }
}

fun getBitrate(format: MediaFormat): Int? {
  return if (format.containsKey("bitrate")) {
    format.getInteger("bitrate")
  } else {
    null
  }
}

/**
 * A missing key yields 0, so callers cannot tell an absent channel count from an explicit zero.
 */
fun getChannelCount(format: MediaFormat): Int {
  return if (format.containsKey("channel-count")) {
    format.getInteger("channel-count")
  } else {
    0
  }
}

fun getColorFormat(format: MediaFormat): Int? {
  return if (format.containsKey("color-format")) {
    format.getInteger("color-format")
  } else {
    null
  }
}

fun getHeight(format: MediaFormat): Int {
  return if (format.containsKey("height")) {
    format.getInteger("height")
  } else { 0 }
}

fun getLanguage(format: MediaFormat): String? {
  return if (format.containsKey("language")) {
    format.getString("language")
  } else { null }
}

fun getLevel(format: MediaFormat): Int? {
  return if (format.containsKey("level")) {
    format.getInteger("level")
  } else {
    null
  }
}

fun getMaxInputSize(format: MediaFormat): Int? {
  return if (format.containsKey("max-input-size")) {
    format.getInteger("max-input-size")
  } else {
    null
  }
}

fun getMime(format: MediaFormat): String? {
  // No containsKey check is needed, because getString itself returns null for an absent key.
  return format.getString(MediaFormat.KEY_MIME)
}

fun getPcmEncoding(format: MediaFormat): Int? {
  return if (format.containsKey("pcm-encoding")) {
    format.getInteger("pcm-encoding")
  } else {
    null
  }
}

fun getProfile(format: MediaFormat): Int? {
  return if (format.containsKey("profile")) {
    format.getInteger("profile")
  } else {
    null
  }
}

fun getCodecList(): MediaCodecList = codecList

fun getRotationDegrees(format: MediaFormat): Int? {
  return if (format.containsKey("rotation-degrees")) {
    format.getInteger("rotation-degrees")
  } else {
    null
  }
}

fun getSampleRate(format: MediaFormat): Int {
  return if (format.containsKey("sample-rate")) {
    format.getInteger("sample-rate")
  } else { 0 }
}

fun MediaExtractor.getTrackFormats(): List<MediaFormat> {
  val formats = mutableListOf<MediaFormat>()
  (0 until trackCount).mapTo(formats) { getTrackFormat(it) }
  return formats
}

fun getWidth(format: MediaFormat): Int {
  return if (format.containsKey("width")) {
    format.getInteger("width")
  } else { 0 }
}

/**
 * Clears the frame-rate key on API 21 and below.
 */
fun MediaFormat.clearFrameRate() {
  if (Build.VERSION.SDK_INT <= 21) {
    // A null string replaces any stored frame rate. On newer API levels the format is left
    // unchanged.
    setString(MediaFormat.KEY_FRAME_RATE, null)
  }
}

fun MediaFormat.setPcmEncoding(value: Int?) {
  // A null value writes a null string in place of an integer encoding.
  if (value == null) {
    setString(MediaFormat.KEY_PCM_ENCODING, null)
  } else {
    setInteger(MediaFormat.KEY_PCM_ENCODING, value)
  }
}
