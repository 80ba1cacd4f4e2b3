/*
 * Maps current and total counts onto a ProgressDialog, clamping invalid or finished values.
 */
package app.project.share

import android.app.ProgressDialog

class ProgressBarUpdater(
    private val dialog: ProgressDialog
) : Function2<Int, Int, Unit> {
    fun updateProgress(current: Int, total: Int) {
        // Example: (0, 50) or (5, 0) shows 0 of 100.
        if (total < 1 || current < 1) {
            dialog.max = 100
            dialog.progress = 0
        } else if (current >= total) {
            dialog.max = 100
            dialog.progress = 100
        } else {
            dialog.max = total
            dialog.progress = current
        }
    }

    override fun invoke(current: Int, total: Int) {
        updateProgress(current, total)
    }
}
