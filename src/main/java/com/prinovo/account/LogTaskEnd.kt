/*
 * Builds the log line for a task's exit, including its current retryCount.
 */
package com.prinovo.account

internal class LogTaskEnd(private val task: LicenseManager.SyncTask) : () -> String {

    override fun invoke(): String {
        return "IAP: withIAPTaskContext(${task.name}) OUT (instances=${task.retryCount})"
    }
}
