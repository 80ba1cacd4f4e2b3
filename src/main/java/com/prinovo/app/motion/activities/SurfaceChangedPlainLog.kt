/*
 * Constant lazy debug message for a full-screen surface change, without dimensions.
 */
package com.prinovo.app.motion.activities

internal object SurfaceChangedPlainLog : Function0<String> {
    override fun invoke(): String = "EditActivitySurfaceCB: fullScreenSurfaceChanged"
}
