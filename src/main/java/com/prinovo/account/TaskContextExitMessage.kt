/*
 * Log line for leaving a sync task's context, showing its name and retryCount.
 */
package com.prinovo.account

import com.prinovo.account.LicenseManager.SyncTask

class TaskContextExitMessage(private val task: SyncTask) : () -> String {
    override fun invoke(): String = "IAP: withIAPTaskContext(${task.name}) OUT (instances=${task.retryCount})"
}
