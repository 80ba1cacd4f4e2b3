package com.prinovo.app.motion.scene.liveshape

import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Transform
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.userparam.PointType
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.defaultKeyableUserParameterValue
import com.prinovo.app.motion.scene.valueAtTime

/** How dragging a handle changes its parameter. */
enum class ShapeHandleType { X, Y, XY, Axis, Angle, Radius }

/** Handles that move along one of the element's axes. */
val ShapeHandleType.isDirectional: Boolean get() = this == ShapeHandleType.X || this == ShapeHandleType.Y

/**
 * A handle of a live shape at [position] that edits the parameter [paramId]. A mirrored handle
 * ([invertX], [invertY]) sits on the negative side; [lockRatio] keeps a point's proportions.
 */
data class PositionedShapeHandle(
    val position: Vector2D,
    val paramId: String,
    val type: ShapeHandleType,
    val invertX: Boolean = false,
    val invertY: Boolean = false,
    val lockRatio: Boolean = false,
    val axis: Vector2D = Vector2D(1f, 0f),
)

/** The handle with its position mapped from element space by [t]. */
operator fun PositionedShapeHandle.times(t: Transform): PositionedShapeHandle {
    val p = floatArrayOf(position.x, position.y)
    t.matrix.mapPoints(p)
    return copy(position = Vector2D(p[0], p[1]))
}

/**
 * The handles of the element's live shape at [time] (a fraction of its span), in element space:
 * a size point (half extents) has one on each side and one on the corner, any other point one on
 * the point itself.
 */
fun SceneElement.getShapeHandles(time: Float): List<PositionedShapeHandle> {
    val shape = liveShape.getShape() ?: return emptyList()
    return shape.parameters.filterIsInstance<UserParameter.Point>().flatMap { p ->
        val v = (liveShape.paramValues[p.name] ?: p.defaultKeyableUserParameterValue!!).vec2DValue.valueAtTime(time)
        if (p.pointType == PointType.SIZE) listOf(
            PositionedShapeHandle(Vector2D(v.x, 0f), p.name, ShapeHandleType.X),
            PositionedShapeHandle(Vector2D(-v.x, 0f), p.name, ShapeHandleType.X, invertX = true),
            PositionedShapeHandle(Vector2D(0f, v.y), p.name, ShapeHandleType.Y),
            PositionedShapeHandle(Vector2D(0f, -v.y), p.name, ShapeHandleType.Y, invertY = true),
            PositionedShapeHandle(v, p.name, ShapeHandleType.XY, lockRatio = true),
        ) else listOf(PositionedShapeHandle(v, p.name, ShapeHandleType.XY))
    }
}
