/*
 * Immutable metadata for one project: identity, size, timing, modification time, file sizes, scene
 * type and a version number.
 */
package app.export

import com.prinovo.app.motion.scene.SceneType

data class ProjectInfo(
    val projectId: String,
    val title: String,
    val width: Int,
    val height: Int,
    val duration: Int,
    val frameRate: Int,
    val lastModified: Long,
    val fileSize: Long,
    val type: SceneType,
    val internalDependencySize: Long,
    val allDependencyMediaSize: Long,
    val ffVersion: Int,
)
