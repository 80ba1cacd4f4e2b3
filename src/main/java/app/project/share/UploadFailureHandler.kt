/*
 * Reports a failed package upload: it closes the progress dialog, shows an alert with the error
 * message, deletes the local package file and logs an analytics event.
 */
package app.project.share

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.export.ProjectInfo
import com.prinovo.motioz.R
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File

internal class UploadFailureHandler(
    private val dialog: ProgressDialog,
    private val activity: Activity,
    private val file: File,
    private val uploadSize: Long,
    private val projects: List<ProjectInfo>,
) : Function1<Throwable, Unit> {
            override fun invoke(it: Throwable) {
                // The progress dialog is closed first so it never sits under the error alert.
                dialog.dismiss()
                val dlg = AlertDialog.Builder(activity)
                    .setTitle(R.string.upload_failed)
                    .setMessage("Reason: ${it.message}")
                    .setPositiveButton(R.string.button_ok, DismissDialogListener)
                    .create()
                dlg.show()
                file.delete()

                // The event records upload size, project count and the throwable's message, which
                // may be null.
                val fba = FirebaseAnalytics.getInstance(activity)
                val bundle = Bundle()
                bundle.putLong("uploadSize", uploadSize)
                bundle.putInt("projectCount", projects.size)
                bundle.putString("failReason", it.message)
                fba.logEvent("share_projectpkg_upload_fail", bundle)
            }
        }
