/*
 * Looks up a project row's title, details, divider and thumbnail views once per inflated view, so
 * each bind reuses them instead of repeating findViewById.
 */
package com.prinovo.app.motion.activities

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.prinovo.motioz.R

class ProjectViewHolder(val view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
    val titleView = view.findViewById<TextView>(R.id.projectTitle)
    val detailsView = view.findViewById<TextView>(R.id.projectDetails)
    val accentView = view.findViewById<View>(R.id.projectDivider)
    val thumbnailView: ImageView = view.findViewById(R.id.projectThumbnail)
}
