package app.onboarding

import androidx.recyclerview.widget.RecyclerView
import app.export.ProjectInfo

/** A tab of the home screen that lists projects. */
interface ProjectListView {
    fun setProgressVisible(visible: Boolean)

    fun notifyScrolled()

    fun getRecyclerView(): RecyclerView?

    fun onProjectListRefreshed(projects: List<ProjectInfo>)
}

/** Marks the fragments that list projects. */
interface ProjectListMarker

/** Told how far a tab's list is scrolled. */
interface ScrollOffsetListener {
    fun onScrollOffsetChanged(offset: Int)
}
