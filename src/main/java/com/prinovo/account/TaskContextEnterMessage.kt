/*
 * Log line for entering a sync task's context, showing its name and retryCount.
 */
package com.prinovo.account

import com.prinovo.account.LicenseManager.SyncTask

class TaskContextEnterMessage(private val task: SyncTask) : () -> String {
    override fun invoke(): String = "IAP: withIAPTaskContext(${task.name}) IN (instances=${task.retryCount})"
}
