/*
 * Builds the log line for a failed task, carrying the task name and the exception message.
 */
package com.prinovo.account

internal class LogTaskFailure(private val task: LicenseManager.SyncTask, private val e: Throwable) : () -> String {

    override fun invoke(): String {
        return "IAP: withIAPTaskContext(${task.name}) Failure: ${e.message}"
    }
}
