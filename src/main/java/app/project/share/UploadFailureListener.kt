package app.project.share

import tasks.FailureListener

/**
 * Passes any upload failure unchanged to the shared error callback.
 */
internal class UploadFailureListener(private val onError: (Throwable) -> Unit) : FailureListener {
    override fun onFailure(e: Exception) = onError(e)
}
