package app.project.share

import app.export.ProjectImportResult
import app.export.ProjectInfo
import com.prinovo.app.motion.scene.SceneThumbnailMaker

/** What the project list tabs ask of the activity that holds them. */
interface ProjectHost {
    val thumbnailMaker: SceneThumbnailMaker

    /** The titles in use, so that a copy gets a title of its own. */
    val projectNames: List<String>

    /** Reads the project files again and hands the tabs the new list. */
    fun refreshProjects()

    fun onProjectImported(result: ProjectImportResult)

    /** The projects selected in a tab (a long press starts a selection). */
    fun setProjects(projects: List<ProjectInfo>)
}
