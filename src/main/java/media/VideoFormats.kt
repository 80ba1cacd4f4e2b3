package media

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import com.prinovo.app.motion.persist.AppPreferences

/** AVC profiles by their MediaCodec code. */
enum class VideoProfile(val code: Int) {
    Baseline(CodecProfileLevel.AVCProfileBaseline), Main(CodecProfileLevel.AVCProfileMain),
    Extended(CodecProfileLevel.AVCProfileExtended), High(CodecProfileLevel.AVCProfileHigh),
    High10(CodecProfileLevel.AVCProfileHigh10), High422(CodecProfileLevel.AVCProfileHigh422),
    High444(CodecProfileLevel.AVCProfileHigh444)
}

/** AVC levels by their MediaCodec code. */
enum class VideoLevel(val code: Int) {
    L1(CodecProfileLevel.AVCLevel1), L1b(CodecProfileLevel.AVCLevel1b), L11(CodecProfileLevel.AVCLevel11),
    L12(CodecProfileLevel.AVCLevel12), L13(CodecProfileLevel.AVCLevel13), L2(CodecProfileLevel.AVCLevel2),
    L21(CodecProfileLevel.AVCLevel21), L22(CodecProfileLevel.AVCLevel22), L3(CodecProfileLevel.AVCLevel3),
    L31(CodecProfileLevel.AVCLevel31), L32(CodecProfileLevel.AVCLevel32), L4(CodecProfileLevel.AVCLevel4),
    L41(CodecProfileLevel.AVCLevel41), L42(CodecProfileLevel.AVCLevel42), L5(CodecProfileLevel.AVCLevel5),
    L51(CodecProfileLevel.AVCLevel51), L52(CodecProfileLevel.AVCLevel52)
}

/** Decoder colour formats by their MediaCodec code. */
enum class ColorFormat(val code: Int) {
    YUV420Planar(CodecCapabilities.COLOR_FormatYUV420Planar),
    YUV420SemiPlanar(CodecCapabilities.COLOR_FormatYUV420SemiPlanar),
    YUV420Flexible(CodecCapabilities.COLOR_FormatYUV420Flexible),
    Surface(CodecCapabilities.COLOR_FormatSurface)
}

/** The file's MIME type. */
val MediaFile.type: String? get() = mime

/** The name MediaCodec gives the colour format, or "unknown". */
val VideoInfo.colorFormatDescription: String
    get() = CodecCapabilities::class.java.fields.firstOrNull { it.name.startsWith("COLOR_") && it.getInt(null) == colorFormat }?.name ?: "unknown"

/** Whether this device has a decoder for the file's video track. */
fun MediaFactory.isSupported(file: MediaFile): Boolean {
    val vi = file.videoInfo ?: return false
    val mime = vi.type ?: return false
    return MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(MediaFormat.createVideoFormat(mime, vi.width, vi.height)) != null
}

/** Supported, and within the resolution a project with video allows. */
fun MediaFactory.isFullySupported(file: MediaFile): Boolean =
    isSupported(file) && maxOf(file.width, file.height) <= AppPreferences.maxResWithVideo * 16 / 9 && minOf(file.width, file.height) <= AppPreferences.maxResWithVideo
