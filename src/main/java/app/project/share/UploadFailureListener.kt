/*
 * Passes a failed task's exception straight to onError.
 */
package app.project.share

import com.google.android.gms.tasks.OnFailureListener

internal class UploadFailureListener(private val onError: (Throwable) -> Unit) : OnFailureListener {
    override fun onFailure(e: Exception) = onError(e)
}
