/*
 * Builds the log line for a task that finished successfully.
 */
package com.prinovo.account

internal class LogTaskSuccess(private val task: LicenseManager.SyncTask) : () -> String {

    override fun invoke(): String {
        return "IAP: withIAPTaskContext(${task.name}) Success"
    }
}
