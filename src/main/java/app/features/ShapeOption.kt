/*
 * Immutable option pairing a spline path and optional live shape with an id.
 */
package app.features

import com.prinovo.app.motion.scene.CompoundCubicBSpline
import com.prinovo.app.motion.scene.liveshape.LiveShape

data class ShapeOption(
    val path: CompoundCubicBSpline,
    val shape: LiveShape? = null,
    val id: String,
)
