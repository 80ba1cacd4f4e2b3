package app.project.share

import listeners.FailureListener

/**
 * Bridges FailureListener to a lambda; the Exception is passed on as Throwable.
 */
class ExceptionCallbackListener(
    private val callback: (Throwable) -> Unit
) : FailureListener {
    override fun onFailure(e: Exception) {
        callback(e)
    }
}
