/*
 * Runnable wrapper so runExternalTask(activity) can be posted or scheduled as a task.
 */
package com.prinovo.app.motion.activities

internal class ExternalTaskRunnable(val activity: EditActivity) : Runnable {
    override fun run() {
        runExternalTask(activity)
    }
}
