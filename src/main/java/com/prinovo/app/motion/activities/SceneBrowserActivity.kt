/*
 * Lets the user pick a scene or element project and returns its id to the caller. A drawer
 * switches the mode between Elements and Projects. Each switch updates the toolbar title and
 * reruns projectsHolder, whose callback filters the projects by type for the current mode. It then
 * installs a new ProjectListAdapter with a grid or linear layout. Thumbnails come from thumbCache
 * and thumbnailMaker, which are released on pause and destroy. Tapping an item sets RESULT_OK with
 * a "projectID" extra and finishes.
 */
package com.prinovo.app.motion.activities

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ContextProvider
import app.export.ProjectInfo
import projects.observeProjects
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.persist.AppPreferences.SceneBrowserMode
import com.prinovo.app.motion.scene.BitmapLruCache
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.motioz.R
import com.google.android.material.navigation.NavigationView

class SceneBrowserActivity : AppCompatActivity() {
    /**
     * Starts from the saved preference. Drawer choices change only this field, and the list
     * callback reads it each time it runs.
     */
    private var mode: SceneBrowserMode = AppPreferences.sceneBrowserMode
    /**
     * Lives as long as the activity and is passed to every adapter that gets built, so switching
     * modes does not throw away thumbnails already made.
     */
    private val thumbCache = BitmapLruCache<ProjectInfo>(
        name = "sceneBrowserThumbCache"
    )
    private lateinit var thumbnailMaker: SceneThumbnailMaker

    /**
     * Each time this callback runs, it builds a new adapter instead of updating the old one. The
     * layout manager is replaced too: Elements uses a two-column grid and Projects a single
     * column.
     */
    private val projectsHolder = observeProjects() { projects ->
        val projectListType: Int
        val layoutManager: RecyclerView.LayoutManager
        val projectList: List<ProjectInfo>

        when (mode) { //Choose which type of scene to view
            SceneBrowserMode.Elements -> {
                projectList = projects.filter { it.type == SceneType.ELEMENT }
                projectListType = R.layout.listitem_project_element_list
                layoutManager = GridLayoutManager(this, 2)
            }
            SceneBrowserMode.Projects -> {
                projectList = projects.filter { it.type == SceneType.SCENE }
                projectListType = R.layout.listitem_project_list_for_browser
                layoutManager = LinearLayoutManager(this)
            }
        }

        findViewById<RecyclerView>(ViewIds.sceneBrowserRecycler).layoutManager = layoutManager
        // blurBackground is turned on only in Elements mode.
        findViewById<RecyclerView>(ViewIds.sceneBrowserRecycler).adapter =
            ProjectListAdapter(
                ContextProvider(this),
                blurBackground = (mode == SceneBrowserMode.Elements),
                itemLayoutId = projectListType,
                projectList = projectList,
                thumbnailCache = thumbCache,
                thumbnailMaker = thumbnailMaker
            ) { projectInfo ->
                val intent = Intent()
                // The caller reads the chosen project's id from the "projectID" extra, and finish
                // closes the browser right after the result is set.
                intent.putExtra("projectID", projectInfo.projectId)
                setResult(RESULT_OK, intent)
                finish()
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scenebrowser)

        // Must be set before the refreshView call below. The list callback passes thumbnailMaker
        // to the adapter, and reading an unset lateinit throws. Thumbnails are made at 512 by 512.
        thumbnailMaker = SceneThumbnailMaker("projectListThumbnails", this, 512, 512)

        // Each menu choice sets the mode, closes the drawer and refreshes. Returning true marks
        // the item as handled, and any other item returns false.
        findViewById<NavigationView>(ViewIds.scenebrowser_navigation_view).setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.scenebrowser_elements -> {
                    mode = SceneBrowserMode.Elements
                    findViewById<DrawerLayout>(ViewIds.scenebrowser_drawer_layout).closeDrawers()
                    refreshView()
                    true
                }
                R.id.scenebrowser_projects -> {
                    mode = SceneBrowserMode.Projects
                    findViewById<DrawerLayout>(ViewIds.scenebrowser_drawer_layout).closeDrawers()
                    refreshView()
                    true
                }
                else -> false
            }
        }
        findViewById<ImageButton>(ViewIds.scenebrowser_toolbar_menu).setOnClickListener {
            findViewById<DrawerLayout>(ViewIds.scenebrowser_drawer_layout)
                .openDrawer(Gravity.START) /* left side */
        }

        refreshView()
    }

    override fun onDestroy() {
        super.onDestroy()
        thumbnailMaker.release()
    }
    override fun onPause() {
        super.onPause()
        // releaseResources runs each time the activity leaves the foreground, while release in
        // onDestroy is the final teardown.
        thumbnailMaker.releaseResources()
    }
    override fun onResume() {
        // Reruns on every resume, so the list shows projects that changed while the activity was
        // away.
        projectsHolder.run()
        super.onResume()
    }

    /**
     * Updates the title first, then the list, both for the mode in effect when this is called.
     */
    private fun refreshView() {
        updateTitle()
        projectsHolder.run()
    }

    /**
     * Updates the title text to reflect which scene browsing mode is active
     * */
    private fun updateTitle() {
        when (mode) {
            SceneBrowserMode.Elements -> {
                findViewById<TextView>(ViewIds.toolbar_titletext).setText(R.string.my_elements)
            }
            SceneBrowserMode.Projects -> {
                findViewById<TextView>(ViewIds.toolbar_titletext).setText(R.string.projects)
            }
        }
    }
}
