/*
 * Builds, on invoke, a line with the task's string form, its success, cancel and completion flags,
 * and exception message or NONE.
 */
package com.prinovo.account

import com.google.android.gms.tasks.Task

class TypedCallContinuePoolLog (private val name: String, private val task: Task<*>) : Function0<String> {

    override fun invoke() = "typedCall:$name: CONTINUE (${task}) isSuccessful=${task.isSuccessful} isCanceled=${task.isCanceled} isComplete=${task.isComplete} exception=${task.exception?.message ?: "NONE"}"
}
