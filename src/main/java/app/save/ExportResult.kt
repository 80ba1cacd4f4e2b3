package app.save

import java.io.File

/**
 * An export handed to the user: the file shared, the copy saved to the gallery (null when none),
 * and the project version it was made from.
 */
data class ExportResult(
    val file: File,
    val savedFile: File?,
    val mimeType: String,
    val projectId: String,
    val projectHash: String,
    val projectDuration: Int,
    val projectLastModified: Long
)
