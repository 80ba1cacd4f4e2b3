package projects

import android.content.Context
import app.core.ProjectFiles
import app.core.RerunnableTask
import app.export.ProjectInfo

/** A task that reads the project list in the background and hands it to [handler] on each run. */
fun Context.observeProjects(handler: (List<ProjectInfo>) -> Unit) =
    RerunnableTask(null) { ProjectFiles.projects(this) }.then(handler)
