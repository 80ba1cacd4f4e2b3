/*
 * Pairs an app version number with project metadata keyed by string.
 */
package app.export

data class ProjectInfoCache(
    val appver: Int,
    val projects: Map<String, ProjectInfo>,
)
