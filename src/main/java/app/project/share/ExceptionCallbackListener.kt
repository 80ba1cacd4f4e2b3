/*
 * Adapts a Task failure listener to a Kotlin callback, forwarding the exception unchanged.
 */
package app.project.share

import com.google.android.gms.tasks.OnFailureListener

class ExceptionCallbackListener(
    private val callback: (Throwable) -> Unit
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        callback(e)
    }
}
