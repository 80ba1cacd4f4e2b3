/*
 * Log line reporting that a sync task's context finished successfully.
 */
package com.prinovo.account

import com.prinovo.account.LicenseManager.SyncTask

class TaskContextSuccessMessage(private val task: SyncTask) : () -> String {
    override fun invoke(): String = "IAP: withIAPTaskContext(${task.name}) Success"
}
