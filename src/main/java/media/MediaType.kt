/*
 * Lists media kinds and presets: every kind, and the visual ones.
 */
package media

enum class MediaType {
    IMAGE, VIDEO, AUDIO, BUCKET;

    companion object {
        val ALL_TYPES = MediaType.values().toSet()
        val VISUAL_TYPES = setOf(IMAGE, VIDEO)
    }
}
