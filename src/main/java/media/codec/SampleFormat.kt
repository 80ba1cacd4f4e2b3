package media.codec

/**
 * Encoding of interleaved PCM samples; multi-byte samples are little-endian.
 */
enum class SampleFormat {
    PCM_SIGNED_8,
    PCM_SIGNED_16,
    PCM_SIGNED_24
}
