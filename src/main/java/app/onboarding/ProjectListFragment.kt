/*
 * Shows the user's projects in a RecyclerView and turns a project tap into either an upgrade
 * prompt or the editor. Each call to onProjectListRefreshed hides the progress bar and builds a
 * new adapter over the SCENE-type projects, reusing one thumbnail cache and the host's thumbnail
 * maker. A tap in a beta build on a project older than version 105 offers to write an upgraded
 * copy instead of opening it. Any other tap first parses the project file and starts EditActivity
 * only if parsing does not fail. Scroll offsets go to the host activity when it implements
 * ScrollOffsetListener.
 */
package app.onboarding

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.AccountManager
import app.ads.AppHolder
import com.prinovo.motioz.R.id as ViewIds
import app.core.ContextProvider
import app.core.ErrorDialogs
import app.core.ProjectFiles
import app.export.ProjectInfo
import app.net.logDebug
import app.project.share.ProjectHost
import com.prinovo.app.motion.BuildType
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.scene.BitmapLruCache
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import java.io.IOException
import java.util.UUID

/**
 * [Fragment] which is responsible to show the project list to user.
 */
class ProjectListFragment : Fragment(), ProjectListView, ProjectListMarker {
    /**
     * Holds the latest selection reported by the adapter's onProjectSelectionChange callback,
     * which is also forwarded to the host.
     */
    private var projects: List<ProjectInfo> = listOf()

    /**
     * The same cache object is passed to every adapter built on refresh, so thumbnails keyed by
     * ProjectInfo can be reused across refreshes.
     */
    private val thumbnailCache = BitmapLruCache<ProjectInfo>(name = "projectThumbnailCache")

    /**
     * Does nothing when the view is not created. ContentLoadingProgressBar delays showing and
     * keeps a shown bar up for a minimum time, so short loads may never flash it.
     */
    override fun setProgressVisible(visible: Boolean) {
        if (visible) {
            view?.findViewById<ContentLoadingProgressBar>(ViewIds.projectListProgress)?.show()
        } else {
            view?.findViewById<ContentLoadingProgressBar>(ViewIds.projectListProgress)?.hide()
        }
    }

    /**
     * Sends the current vertical scroll offset in pixels, so the host can sync with the list
     * without waiting for a scroll event.
     */
    override fun notifyScrolled() {
        val rv = getRecyclerView()
        if (rv != null) {
            (activity as? ScrollOffsetListener)?.onScrollOffsetChanged(rv.computeVerticalScrollOffset())
        }
    }

    /**
     * Null before the view is created or after it is destroyed; callers must handle that.
     */
    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(ViewIds.projectListRecycler)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.project_list_tab_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout manager must be set before any adapter can lay out rows; adapters arrive
        // later in onProjectListRefreshed.
        view.findViewById<RecyclerView>(ViewIds.projectListRecycler).layoutManager = LinearLayoutManager(activity)
        // Passes a message-producing object rather than a built string.
        logDebug(this, ViewCreatedLog)
        // Forwards every scroll change as the absolute offset, not the dx/dy deltas.
        getRecyclerView()?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                (activity as? ScrollOffsetListener)?.onScrollOffsetChanged(recyclerView.computeVerticalScrollOffset())
            }
        })
    }

    /**
     * Called with the full list; the logged size counts every type, although only SCENE projects
     * are shown.
     */
    override fun onProjectListRefreshed(projects: List<ProjectInfo>) {
        logDebug(this) { "onProjectListRefreshed : ${projects.size}" }

        // Returns before hiding the progress bar when the fragment is detached or the host is not
        // a ProjectHost, so the spinner stays visible in those cases.
        val activity = activity ?: return
        val thumbnailMaker = (activity as? ProjectHost)?.thumbnailMaker ?: return

        view?.findViewById<ContentLoadingProgressBar>(ViewIds.projectListProgress)?.hide()
        // A fresh adapter replaces the old one on each refresh.
        view?.findViewById<RecyclerView>(ViewIds.projectListRecycler)?.let { rv ->
            rv.adapter = ProjectListAdapter(
                contentResolver = ContextProvider(activity),
                projectList = projects.filter { it.type == SceneType.SCENE },
                layoutResId = R.layout.listitem_project_list,
                quickDownload = false,
                thumbnailCache = thumbnailCache,
                thumbnailMaker = thumbnailMaker,
                onProjectClicked = { project ->
                    // Beta builds open projects from older versions only through an upgraded copy
                    if (AppHolder.getInstance().getBuildType() == BuildType.BETA && project.ffVersion < 105) {
                        // Without a context no dialog can be built, so the tap is ignored.
                        val context = context ?: return@ProjectListAdapter
                        AlertDialog.Builder(context)
                            .setTitle("Project Upgrade")
                            .setMessage("This project was made in a previous version of Clipforge.\n\n" +
                                    "To avoid the risk of damage to your data while using this beta version of Clipforge, " +
                                    "you cannot open projects made in previous versions directly.\n\n" +
                                    "Would you like to make an upgraded copy of this project?")
                            .setPositiveButton(
                                "Make Upgraded Copy",
                                DialogInterface.OnClickListener { dialogInterface, i ->
                                    val takenNames = (activity as? ProjectHost)?.projectNames!!
                                    // The source project is read and parsed first; a read or parse
                                    // failure shows an error and writes nothing.
                                    val scene: Scene = try {
                                        val projectData =
                                                ProjectFiles.projectFile(context, project.projectId).readText()
                                        unserializeScene(projectData)
                                    } catch (e: MalformedSceneException) {
                                        ErrorDialogs.showError(this@ProjectListFragment, "Unable to upgrade",
                                                "This project could not be read.")
                                        return@OnClickListener
                                    } catch (e: IOException) {
                                        ErrorDialogs.showError(this@ProjectListFragment, "Unable to upgrade",
                                                "This project could not be read.")
                                        return@OnClickListener
                                    }

                                    // For a scene titled Intro, num 1 gives "[4.0] Intro Copy" and
                                    // num 2 gives "[4.0] Intro Copy 2".
                                    fun generateProjectName(num: Int): String =
                                            if (num == 1)
                                                "[4.0] ${scene.title} Copy"
                                            else
                                                "[4.0] ${scene.title} Copy $num"

                                    // The sequence is lazy, so names are generated only until the
                                    // first one not in takenNames. If all 1000 are taken, it falls
                                    // back to the num 1 name even though that name is already
                                    // used.
                                    val newTitle =
                                            (1..1000)
                                            .asSequence()
                                            .map(::generateProjectName)
                                            .find { title -> !takenNames.contains(title) }
                                            ?: "[4.0] ${scene.title} Copy"

                                    // A random id names the new file, so the copy never shares a
                                    // file with the original.
                                    val newProjectId = UUID.randomUUID()

                                    // Sanity-check file can be created
                                    val f = ProjectFiles.projectFile(context, newProjectId)
                                    // Throws rather than overwrite an existing project that
                                    // already has this id.
                                    if (f.exists()) throw IllegalStateException()

                                    // Only the title differs from the parsed scene; the result is
                                    // serialized in the current format.
                                    val newData = serializeScene(scene.copy(title = newTitle))
                                    ProjectFiles.projectFile(context, newProjectId).writeText(newData)
                                    dialogInterface.dismiss()
                                    (activity as? ProjectHost)?.refreshProjects()
                                })
                            .setNegativeButton("Cancel", CancelClickListener)
                            .create()
                            .show()
                        // Stops here so the old project is never opened directly in a beta build.
                        return@ProjectListAdapter
                    }
                    // Check appearance of project to avoid open broken project
                    try {
                        // The parsed scene is discarded; parsing only proves the file is readable.
                        // With no context the check is skipped, and only MalformedSceneException
                        // is handled here.
                        context?.let {
                            ProjectFiles.projectFile(
                                    it,
                                    project.projectId)
                                    ?.readText()
                                    ?.let { unserializeScene(it) }
                        }
                    } catch (e: MalformedSceneException) {
                        ErrorDialogs.showError(
                            this@ProjectListFragment, "Unable to open",
                            "This file is in an unrecognized format or contains features not " +
                                    "supported by the current version of Clipforge.\n\n" +
                                    "This can happen if the file was tampered with by an external application, " +
                                    "otherwise damaged in some way, or edited with an unsupported version of Clipforge." +
                                    if (AccountManager.isInternalUser()) {
                                        "\n\n${e.localizedMessage}"
                                    } else {
                                        ""
                                    })
                        // Keeps the editor from starting on a file that failed to parse.
                        return@ProjectListAdapter
                    }

                    val intent = Intent(this@ProjectListFragment.activity, EditActivity::class.java).apply {
                        // EditActivity receives the project id under the "projectID" extra.
                        putExtra(
                                "projectID",
                                project.projectId)
                    }
                    startActivity(intent)
                },
                onProjectSelectionChange = { projectList ->
                    this.projects = projectList
                    (activity as? ProjectHost)?.setProjects(projectList)
                })
        }
    }
}
