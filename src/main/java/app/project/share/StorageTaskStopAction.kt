/*
 * Behaves like the cancel action: invoking it calls cancel on the wrapped task.
 */
package app.project.share

import com.google.firebase.storage.StorageTask

class StorageTaskStopAction(
    private val task: StorageTask<*>
) : () -> Unit {
    override fun invoke() {
        task.cancel()
    }
}
