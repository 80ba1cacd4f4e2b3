package app.core

import android.content.ClipboardManager
import android.content.Context
import android.os.PowerManager
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import app.export.ProjectInfo
import app.export.readProjectInfo
import java.io.File
import java.util.UUID

object ProjectFiles {
    fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun getClipboardManager(context: Context) =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

    fun dpToPx(context: Context, dp: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** The folder that holds one "<projectID>.xml" file per project or element. */
    fun projectFolder(context: Context) = File(context.filesDir, "projects").apply { mkdirs() }

    fun projectFile(context: Context, projectId: String) = File(projectFolder(context), "$projectId.xml")

    fun projectFile(context: Context, projectId: UUID) = projectFile(context, projectId.toString())

    fun getProjectFile(context: Context, projectId: String) = projectFile(context, projectId)

    fun getPowerManager(context: Context) = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    /** The folder that holds the media brought in with imported projects ("am:<file>" uris). */
    fun mediaFolder(context: Context) = File(context.filesDir, "media").apply { mkdirs() }

    /** The folder of the project thumbnails (as the project list keeps them). */
    fun thumbnailDir(context: Context) = File(context.cacheDir, "project_thumbs").apply { mkdirs() }

    /** The folder that holds the fonts the user imported. */
    fun getFontDirectory(context: Context) = File(context.filesDir, "fonts").apply { mkdirs() }

    /** Every project file in the folder, the most recently changed first. */
    fun projects(context: Context): List<ProjectInfo> =
        projectFolder(context).listFiles { f -> f.isFile && f.name.endsWith(".xml") }.orEmpty()
            .map(::readProjectInfo)
            .sortedByDescending { it.lastModified }
}
