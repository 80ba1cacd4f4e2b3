package app.motion.ui

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The export list: its screen, rows and adapter, and the host that takes the chosen export. */
interface ExportListContract {
    val activity: Activity?
    fun showSettingsHolder(id: Int)
    fun onItemClickListener(id: Int)
    fun updateMediaSizeDisplay(id: Int)

    /** A row that sorts by [value]. */
    interface Entry {
        val value: Comparable<*>?
    }

    interface ExportItem {
        val id: Int
        val isActivated: Boolean
    }

    interface ExportAdapter {
        val context: Context
        fun resetAt(position: Int)
        fun onItemClick(id: Int)
        fun onSettingsClick(id: Int)

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    interface ExportListener {
        fun onExportSelected(id: Int, settings: ExportSettings?, alternate: Boolean)
    }
}
