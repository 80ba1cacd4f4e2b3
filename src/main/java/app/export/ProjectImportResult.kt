/*
 * Holds the outcome of an import: the failure count, imported scene and element IDs, and media
 * counts.
 */
package app.export

import java.util.UUID

data class ProjectImportResult(
    val importFailCount: Int,
    val importedSceneIds: List<UUID>,
    val importedElementIds: List<UUID>,
    val missingMediaCount: Int,
    val audioCount: Int,
    val videoCount: Int,
    val imageCount: Int,
    val otherCount: Int,
)
