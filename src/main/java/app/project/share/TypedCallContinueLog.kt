/*
 * Builds, on demand, a log line with the Task's success, cancel and completion flags. A missing
 * exception or exception message prints NONE.
 */
package app.project.share

import com.google.android.gms.tasks.Task

class TypedCallContinueLog(
    private val callName: String,
    private val task: Task<*>
) : () -> String {
    override fun invoke(): String =
        "typedCall:$callName: CONTINUE ($task) isSuccessful=${task.isSuccessful} " +
            "isCanceled=${task.isCanceled} isComplete=${task.isComplete} exception=${task.exception?.message ?: "NONE"}"
}
