package app.project.share

import com.google.firebase.storage.s_2

/**
 * Adapts the held task to () -> Unit; it calls P when run.
 */
class StorageTaskCancelAction(
    private val task: s_2
) : () -> Unit {
    override fun invoke() {
        task.P()
    }
}
