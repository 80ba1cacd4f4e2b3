/*
 * Handles clicks on an export list row. An activated row is reset and then forwarded as both an
 * item click and a settings click. An inactive share-project row instead shows a dialog explaining
 * project packages and the free download size limit. Inactive rows with any other id do nothing.
 */
package app.motion.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.project.share.DismissDialogListener
import com.prinovo.app.motion.activities.formatByteSize
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R

class ProjectPackageClickListener(val item: ExportListContract.ExportItem, val adapter: ExportListContract.ExportAdapter, val position:Int, val holder:ExportListContract.ExportAdapter.ViewHolder): View.OnClickListener
{
    override fun onClick(view:View)
    {
        if (item.isActivated) {
            // The row is reset before the item and settings callbacks run, so those callbacks see
            // it already deactivated.
            adapter.resetAt(position)
            adapter.onItemClick(item.id)
            adapter.onSettingsClick(item.id)
        } else {
            if (item.id == R.id.action_share_project) {
                val licenseInfo = AppPreferences.projectPackageFreeUserMaxDownloadSize




                // A limit of zero or less shows a placeholder instead of a formatted size.
                val formattedSize = if (licenseInfo > 0) {
                    formatByteSize(AppPreferences.projectPackageFreeUserMaxDownloadSize)
                } else {
                    "???MB"
                }
                // The message joins three strings separated by blank lines; only the middle one is
                // formatted with the size.
                val message = holder.itemView.resources.getString(R.string.project_package_info) +
                        "\n\n" +
                        holder.itemView.resources.getString( R.string.membership_required_for_download_size, formattedSize) + "\n\n" + holder.itemView.resources.getString(R.string.project_package_info_mediabrowser)

                AlertDialog.Builder(adapter.context)
                    .setTitle(R.string.project_package)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, DismissDialogListener)
                    .create()
                    .show()
            }
        }
    }
}
