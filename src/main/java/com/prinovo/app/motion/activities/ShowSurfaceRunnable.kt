package com.prinovo.app.motion.activities

import android.view.SurfaceView
import android.view.View
import ui.ViewIds

internal class ShowSurfaceRunnable(private val activity: EditActivity) : Runnable {
    override fun run() {
        // Throws if no SurfaceView with that id is in the activity's layout.
        activity.findViewById<SurfaceView>(ViewIds.surfaceView).visibility = View.VISIBLE
    }
}
