/*
 * Mutable four-component double value; w defaults to 0.0 when omitted.
 */
package com.prinovo.app.motion.scene

internal data class Grad(var x: Double, var y: Double, var z: Double, var w: Double = 0.0)
