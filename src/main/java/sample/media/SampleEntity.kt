package sample.media

import media.MediaType

/**
 * A sample media item bundled in the app's assets; id is the asset name without its extension.
 */
data class SampleEntity(
    val type: MediaType,
    val id: String,
    val mimeType: String
) {
    val name get() = id
}
