/*
 * Lazy debug message recording the new full-screen surface width and height from a surface
 * callback.
 */
package com.prinovo.app.motion.activities

internal class SurfaceChangedLog(val width: Int, val height: Int) : Function0<String> {
    override fun invoke(): String = "EditActivitySurfaceCB: fullScreenSurfaceChanged $width,$height"
}
