/*
 * Watches byte progress and, the first time the current count passes the threshold, asks
 * ProjectShareActions to update the dialog message, passing whether the total also exceeds it. The
 * shared BooleanRef blocks repeat reports for as long as it stays true.
 */
package app.project.share

import android.app.Activity
import android.app.ProgressDialog
import kotlin.jvm.internal.Ref

class DownloadByteProgress(
    private val threshold: Long,
    private val reported: Ref.BooleanRef,
    private val message: Ref.ObjectRef<String>,
    private val activity: Activity,
    private val dialog: ProgressDialog
) : Function2<Long, Long, Unit> {
    fun onByteProgress(current: Long, total: Long) {
        // Strictly greater, so a current count equal to the threshold does not trigger.
        if (current > threshold) {
            if (!reported.element) {
                reported.element = true

                ProjectShareActions.updateDialogMessage(message, activity, dialog, total > threshold)
            }
        }
    }

    override fun invoke(current: Long, total: Long) {
        onByteProgress(current, total)
    }
}
