/*
 * Shows the element-type projects in a two-column grid, along with element library recommendations
 * that arrive through ElementLibraryLoader. The project list comes in from outside through
 * onProjectListRefreshed, and each call builds a fresh ProjectListAdapter. That adapter is wired
 * to two callbacks: a click handler that checks and opens a project, and a listener that stores
 * reordered lists and passes them to the host. The host activity, cast to ProjectHost, supplies
 * the thumbnail maker and project names. The host is also asked to refresh after downloads and
 * upgrade copies, and it receives scroll offsets as a ScrollOffsetListener.
 */
package app.onboarding

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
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
import app.project.share.ProjectShareActions
import com.prinovo.app.motion.BuildType
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.activities.ElementDownloadActivity
import com.prinovo.app.motion.scene.BitmapLruCache
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.UUID

/**
 * onActivityResult matches only on this code, so any result code from the download screen,
 * including cancel, triggers a refresh.
 */
private const val ELEMENT_DOWNLOAD_REQUEST_CODE = 1

class ProjectListTabFragment: Fragment(),
		app.onboarding.ProjectListView,
		app.onboarding.ProjectListMarker {

	/**
	 * One cache instance kept on the fragment is handed to every adapter built in
	 * onProjectListRefreshed, so its entries outlive each list refresh.
	 */
	private val elementThumbnailCache = BitmapLruCache<ProjectInfo>(name = "elementThumbnailCache")
	/**
	 * The lambda body reads libraryPresenter only when it is invoked, which happens after
	 * subscription in onViewCreated. By then the field declared below it has been set.
	 */
	private val elementSelectedHandler: (ElementLibrary) -> Unit = { library: ElementLibrary -> libraryPresenter.recommendations = library.recommendations }
	private val libraryPresenter = RecommendationAdapter(this::onDownloadClicked, this::onElementClicked)
	/**
	 * Holds the latest list handed back by the adapter's second callback and is not read elsewhere
	 * in this class.
	 */
	private var projects: List<ProjectInfo> = listOf()


	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if(requestCode == ELEMENT_DOWNLOAD_REQUEST_CODE)
			(activity as? ProjectHost)?.refreshProjects()
		else
			super.onActivityResult(requestCode, resultCode, data)
	}


	private fun onDownloadClicked() {
		// Logging is skipped when the fragment has no context, but the download screen is still
		// started.
		context?.let { FirebaseAnalytics.getInstance(it).logEvent("element_tab_download_button", null) }
		startActivityForResult(Intent(activity, ElementDownloadActivity::class.java), ELEMENT_DOWNLOAD_REQUEST_CODE)
	}

	private fun onElementClicked(recommendation: ElementLibrary.Recommendation) {
		context?.apply {
			FirebaseAnalytics.getInstance(this).logEvent("element_tab_download_element", Bundle().apply {
				putString("title", recommendation.title)
				putString("url", recommendation.download)
				putBoolean("new", recommendation.new)
			})
		}

		// Without an attached activity the import is not started, although the analytics event
		// above may already have been logged.
		val act =activity
				?: return
		ProjectShareActions.importProject(act, Uri.parse(recommendation.download)) { result ->
			(activity as? ProjectHost)?.onProjectImported(result)
		}
	}

	/**
	 * Does nothing when the view has not been created yet or has already been destroyed.
	 */
	override fun setProgressVisible(isLoading: Boolean) {
		if(isLoading) {
			view?.findViewById<ContentLoadingProgressBar>(ViewIds.projectListProgress)?.show()
		} else {
			view?.findViewById<ContentLoadingProgressBar>(ViewIds.projectListProgress)?.hide()
		}
	}

	override fun notifyScrolled() {
		getRecyclerView()?.let {
			(activity as? ScrollOffsetListener)?.onScrollOffsetChanged(it.computeVerticalScrollOffset())
		}
	}

	/**
	 * Returns null outside the window between view creation and view destruction.
	 */
	override fun getRecyclerView(): RecyclerView? = view?.findViewById<RecyclerView>(ViewIds.projectListRecycler)

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.project_list_tab_view, container, false)!!
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// With two spans, the item at position 0 fills a whole row, and every other item takes one
		// of the two columns.
		val layoutManager = GridLayoutManager(activity, 2)
		layoutManager.setSpanSizeLookup(
			object : GridLayoutManager.SpanSizeLookup() {
				override fun getSpanSize(position: Int): Int {
					return if (position == 0) 2 else 1
				}
			}
		)
		view.findViewById<RecyclerView>(ViewIds.projectListRecycler).layoutManager = layoutManager
		// Each scroll reports the absolute vertical offset, not the dy delta.
		view.findViewById<RecyclerView>(ViewIds.projectListRecycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
				(activity as? ScrollOffsetListener)?.onScrollOffsetChanged(recyclerView.computeVerticalScrollOffset())
			}
		})
		logDebug { "onViewCreated" }

		// listen for element library events
		ElementLibraryLoader.subscribe(elementSelectedHandler)
	}

	/**
	 * Keeps only SceneType.ELEMENT projects. If the activity or its thumbnail maker is missing,
	 * the method returns before hiding the progress bar.
	 */
	override fun onProjectListRefreshed(projects: List<ProjectInfo>) {
		logDebug { "onProjectListRefreshed : ${projects.size}" }

		val act = activity ?: return
		val thumbMaker = (act as? ProjectHost)?.thumbnailMaker ?: return
		view?.findViewById<ContentLoadingProgressBar>(ViewIds.projectListProgress)?.hide()
		val recycler = view?.findViewById<RecyclerView>(ViewIds.projectListRecycler) ?: return
		recycler.adapter = ProjectListAdapter(ContextProvider(act),
				projects.filter {
					it.type == SceneType.ELEMENT
				},
				R.layout.listitem_project_element_list,
				true,
				elementThumbnailCache,
				thumbMaker,
				libraryPresenter,
				{ project ->
					if (AppHolder.get().buildType == BuildType.BETA && project.ffVersion < 105) { // Incompatible project
						// Beta builds show this upgrade dialog instead of opening any project
						// whose ffVersion is below 105.
						context?.apply {
							AlertDialog.Builder(this)
								.setTitle("Project Upgrade")
								.setMessage("This project was made in a previous version of Alight Motion.\n\nTo avoid the risk of damage to your data while using this beta version of Alight Motion, you cannot open projects made in previous versions directly.\n\nWould you like to make a copy of this project for Alight Motion 4.0?")
								.setPositiveButton("Make 4.0 Copy") { dialog, _ ->
									val projectNames = (act as? ProjectHost)?.projectNames!!
									// If the scene cannot be parsed, no copy is written and an
									// error dialog is shown instead.
									val projectScene = try {
										unserializeScene(ProjectFiles.projectFile(this, project.projectId).readText())
									} catch(e: MalformedSceneException) {
										dialog.dismiss()
										ErrorDialogs.showError(this@ProjectListTabFragment, "Unable to upgrade", "This project could not be read.")
										return@setPositiveButton
									}

									// Example: if the title is "Intro" and "[4.0] Intro Copy"
									// already exists, the result is "[4.0] Intro Copy 2". If all
									// 1000 candidate names are taken, the first candidate is
									// reused even though it already exists.
									val projectName = (1..1000).asSequence()
											.map {
												if (it == 1)
													"[4.0] ${projectScene.title} Copy"
												else
													"[4.0] ${projectScene.title} Copy $it"
											}
											.firstOrNull { projectName -> projectName !in projectNames }
											?: "[4.0] ${projectScene.title} Copy"

									// A random id is drawn for the copy, and the method throws
									// rather than overwriting an existing file at that path.
									val newId = UUID.randomUUID()
									val newProjectFile = ProjectFiles.projectFile(this, newId)
									if (newProjectFile.exists()) throw IllegalStateException()
									// Only the title changes in the copied scene, and the refresh
									// below makes the new file appear in the list.
									val newProject = serializeScene(projectScene.copy(title = projectName))
									ProjectFiles.projectFile(this, newId).writeText(newProject)

									dialog.dismiss()
									(act as? ProjectHost)?.refreshProjects()
								}
								.setNegativeButton("Cancel") { dialog, _ ->
									dialog.dismiss()
								}
								.create()
								.show()
						}
						// This returns from the click lambda only, so the editor is not opened.
						return@ProjectListAdapter
					}
					// The scene is parsed solely to validate the file, and the result is
					// discarded. When there is no context, this check is skipped.
					try {
						context?.let { ProjectFiles.projectFile(it, project.projectId) }?.apply {
							unserializeScene(readText())
						}
					} catch(e: MalformedSceneException) {
						// Internal users also see the parser's message appended to the error text.
						ErrorDialogs.showError(this, "Unable to open", "This file is in an unrecognized format or contains features not supported by the current version of Alight Motion.\n\nThis can happen if the file was tampered with by an external application, otherwise damaged in some way, or edited with an unsupported version of Alight Motion." +
								(if(AccountManager.isInternalUser()) "\n\n${e.localizedMessage}" else ""))
						return@ProjectListAdapter
					}

					// The editor receives only the project id and loads the file itself.
					startActivity(Intent(activity, EditActivity::class.java).apply {
						putExtra("projectID", project.projectId)
					})
				},
				{ projects ->
					this.projects = projects
					(act as? ProjectHost)?.setProjects(projects)
				})
	}
}
