/*
 * Lazily formats a debug message embedding the spline's string form.
 */
package com.prinovo.app.motion.scene

private class UnserializeLogMessage(private val spline: CompoundCubicBSpline) : () -> String {
    override fun invoke(): String = "getShapeOutline result: $spline"
}
