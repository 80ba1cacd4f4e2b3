package com.prinovo.app.motion.activities.main

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.core.ProjectFiles
import app.export.ProjectImportResult
import app.export.ProjectInfo
import app.onboarding.ProjectListFragment
import app.onboarding.ProjectListTabFragment
import app.onboarding.ScrollOffsetListener
import app.project.share.ProjectHost
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.motioz.R
import com.prinovo.motioz.R.id as ViewIds
import projects.observeProjects

/** The home screen: the projects tab and the elements tab, both listing the project files. */
class MainActivity : AppCompatActivity(), ProjectHost, ScrollOffsetListener {
    private lateinit var tabs: List<FragmentTab>
    override lateinit var thumbnailMaker: SceneThumbnailMaker
    private var projects: List<ProjectInfo> = listOf()
    override val projectNames get() = projects.map { it.title }
    private val projectsHolder = observeProjects { list ->
        projects = list
        tabs.forEach { it.currentFragmentOf()?.onProjectListRefreshed(list) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        thumbnailMaker = SceneThumbnailMaker("projectListThumbnails", this, 512, 512)
        tabs = listOf(
            FragmentTab(findViewById(ViewIds.projectsContainer), findViewById(ViewIds.projectsTab), findViewById(ViewIds.projectsTabIndicator)) { ProjectListFragment() },
            FragmentTab(findViewById(ViewIds.elementsContainer), findViewById(ViewIds.elementsTab), findViewById(ViewIds.elementsTabIndicator)) { ProjectListTabFragment() }
        )
        for (tab in tabs) tab.button.setOnClickListener { selectTab(tab) }
        selectTab(tabs[0])
    }

    /** Shows [selected] and hides the other tab; a tab's fragment is made the first time it is shown. */
    private fun selectTab(selected: FragmentTab) {
        for (tab in tabs) {
            tab.container.visibility = if (tab === selected) View.VISIBLE else View.GONE
            tab.indicator?.visibility = if (tab === selected) View.VISIBLE else View.INVISIBLE
            tab.button.isSelected = tab === selected
        }
        if (selected.fragment == null) {
            selected.fragment = selected.fragmentFactory().also {
                supportFragmentManager.beginTransaction().add(selected.container.id, it).commitNow()
            }
            // Before the first resume the fragment has no view yet: onResume lists the projects
            selected.currentFragmentOf()?.onProjectListRefreshed(projects)
        }
        selected.currentFragmentOf()?.notifyScrolled()
    }

    override fun onResume() {
        super.onResume()
        refreshProjects()
    }

    override fun onPause() {
        super.onPause()
        thumbnailMaker.releaseResources()
    }

    override fun onDestroy() {
        super.onDestroy()
        thumbnailMaker.release()
    }

    override fun refreshProjects() {
        tabs.forEach { it.currentFragmentOf()?.setProgressVisible(true) }
        projectsHolder.run()
    }

    override fun onProjectImported(result: ProjectImportResult) = refreshProjects()

    /** The rows show their selection; no action is offered on selected projects yet. */
    override fun setProjects(projects: List<ProjectInfo>) = Unit

    /** The bar over the list casts a shadow once the list is scrolled away from its top. */
    override fun onScrollOffsetChanged(offset: Int) {
        supportActionBar?.elevation = if (offset > 0) ProjectFiles.dpToPx(this, 4f) else 0f
    }
}
