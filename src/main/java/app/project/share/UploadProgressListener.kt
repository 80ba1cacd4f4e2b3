/*
 * Mirrors storage upload progress into a ProgressDialog and counts bytes from earlier files toward
 * the same bar.
 */
package app.project.share

import android.app.ProgressDialog
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.OnProgressListener

internal class UploadProgressListener(
    private val totalSize: Long,
    private val dialog: ProgressDialog,
    private val bytesUploadedInPreviousFiles: Int
) : OnProgressListener<UploadTask.TaskSnapshot> {
    fun updateProgress(snapshot: UploadTask.TaskSnapshot) {
        // Byte counts of larger uploads are scaled down before going into the dialog's Int values
        val maxBytes: Long = if (totalSize < 1048576L) {
            1
        } else {
            4095
        }
        // Example: totalSize 10,000,000 takes the 4095 divisor, so max is 2442. With 3,000,000
        // earlier bytes and 1,000,000 transferred, progress is 976.
        dialog.max = (totalSize / maxBytes).toInt()
        dialog.progress =
            ((bytesUploadedInPreviousFiles + snapshot.bytesTransferred) / maxBytes).toInt()
    }

    override fun onProgress(snapshot: UploadTask.TaskSnapshot) = updateProgress(snapshot)
}
