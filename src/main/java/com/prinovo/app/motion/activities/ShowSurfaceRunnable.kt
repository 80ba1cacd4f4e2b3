/*
 * Makes the activity's surfaceView visible when run; as a Runnable it can be posted to run later
 * on a handler.
 */
package com.prinovo.app.motion.activities

import android.view.SurfaceView
import android.view.View
import com.prinovo.motioz.R.id as ViewIds

internal class ShowSurfaceRunnable(private val activity: EditActivity) : Runnable {
    override fun run() {
        activity.findViewById<SurfaceView>(ViewIds.surfaceView).visibility = View.VISIBLE
    }
}
