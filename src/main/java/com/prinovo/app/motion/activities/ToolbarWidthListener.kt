package com.prinovo.app.motion.activities

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.prinovo.motioz.R.id as ViewIds

/**
 * Adjusts the width of the button container to match the given view.
 *
 * Waits until [view] has been measured and then sets the container width
 * to the width of [view].
 */
class ToolbarWidthListener(
    private val view: View,
    private val activity: EditActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Global layout can fire before measuring; until both sizes are positive the listener
        // stays registered and retries.
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            // Removed first so the relayout requested below does not run it again.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)

            val v = view as ImageButton

            activity.findViewById<ConstraintLayout>(ViewIds.buttonContainer).layoutParams.width = v.width
            activity.findViewById<ConstraintLayout>(ViewIds.buttonContainer).requestLayout()
        }
    }
}
