package app.motion.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.AccountManager
import com.prinovo.motioz.R

/** A row of the export screen, one kind of export; the project package's is open to a signed-in user. */
class ExportRow(override val id: Int, val title: String) : ExportListContract.ExportItem {
    override val isActivated get() = id != R.id.action_share_project || AccountManager.isSignedIn()
}

/** A choice of the video settings, shown as [label]. */
class SettingEntry(private val label: String, override val value: Int) : ExportListContract.Entry {
    override fun toString() = label
}

/**
 * The export screen's rows: a tap runs [itemClick] with the row's id, the video row's settings button
 * [settingsClick]; the project package's row is ProjectPackageClickListener's and shows its media size
 * through [sizeDisplay].
 */
class ExportListAdapter(
    override val context: Context,
    private val rows: List<ExportRow>,
    private val itemClick: (Int) -> Unit,
    private val settingsClick: (Int) -> Unit,
    private val sizeDisplay: (Int) -> Unit,
) : RecyclerView.Adapter<ExportListContract.ExportAdapter.ViewHolder>(), ExportListContract.ExportAdapter {
    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ExportListContract.ExportAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.export_list_item, parent, false))

    override fun onBindViewHolder(holder: ExportListContract.ExportAdapter.ViewHolder, position: Int) {
        val row = rows[position]
        holder.itemView.isActivated = row.isActivated
        holder.itemView.findViewById<TextView>(R.id.exportTitle).text = row.title
        holder.itemView.findViewById<View>(R.id.exportSettingsButton).apply {
            visibility = if (row.id == R.id.action_export_video) View.VISIBLE else View.GONE
            setOnClickListener { onSettingsClick(row.id) }
        }
        if (row.id == R.id.action_share_project) {
            holder.itemView.setOnClickListener(ProjectPackageClickListener(row, this, position, holder))
            sizeDisplay(row.id)
        } else {
            holder.itemView.setOnClickListener { onItemClick(row.id) }
        }
    }

    override fun resetAt(position: Int) = notifyItemChanged(position)

    override fun onItemClick(id: Int) = itemClick(id)

    override fun onSettingsClick(id: Int) = settingsClick(id)
}
