/*
 * Log line for a sync task's failure with the throwable's message, which may print null.
 */
package com.prinovo.account

import com.prinovo.account.LicenseManager.SyncTask

class TaskContextFailureMessage(
    private val task: SyncTask,
    private val e: Throwable
) : () -> String {
    override fun invoke(): String = "IAP: withIAPTaskContext(${task.name}) Failure: ${e.message}"
}
