/*
 * Pairs a sample entity with one sized rendition and its sample uri.
 */
package sample.media

import android.net.Uri

data class SampleMediaInfo(
    val entity: SampleEntity,
    val uri: Uri,
    val width: Int,
    val height: Int
) {
    val entityLabel get() = entity.name
    val type get() = entity.type
}
