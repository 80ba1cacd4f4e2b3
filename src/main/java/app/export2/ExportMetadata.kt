package app.export2

import com.prinovo.app.motion.scene.ExportParams

/**
 * What is known of a cached export, kept beside it as meta.json: its project, the hashes it was
 * made from, and when it was made and shared (milliseconds).
 */
data class ExportMetadata(
    val projectID: String,
    val sceneHash: String,
    val exportHash: String,
    val params: ExportParams,
    val exportDate: Long,
    val shareDates: List<Long>,
    val versionCode: Int,
    val exportTimeMillis: Long,
    val fileSize: Long,
    val watermark: Boolean
)
