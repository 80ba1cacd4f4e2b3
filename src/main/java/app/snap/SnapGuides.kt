/*
 * Builds Snap values for rectangle edges and for positions on an axis, and draws their guides on a
 * UCanvas. snapToBounds gives an EDGE guide starting at a rectangle corner and spanning that side,
 * while snapToAxis gives a guide of length -1, which drawGuide renders as a near-endless line.
 * drawGuide sets stroke width and colour on the Paint it is given before each line, so the
 * caller's paint keeps those settings afterwards.
 */
package app.snap

import app.net.logDebug
import app.preview.gesture.PreviewCoordinates
import app.preview.gesture.PreviewMode
import com.prinovo.app.motion.scene.Rectangle
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.Transform
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.motioz.R
import com.prinovo.nanovg.CanvasUtils
import com.prinovo.nanovg.Paint
import com.prinovo.nanovg.UCanvas

/**
 * LEFT and RIGHT yield X-axis guides running down the height from top; TOP and BOTTOM yield Y-axis
 * guides running across the width from left. The Snap distance is that side length.
 */
fun Rectangle.snapToBounds(snapLocation: Edge): Snap {
    val bounds = this
    return when (snapLocation) {
        Edge.LEFT -> {
            val length = bounds.size.y
            return Snap(Axis.X, length, listOf<SnapGuide>(SnapGuide(Axis.X, Vector2D(bounds.left, bounds.top), SnapType.EDGE, length)))
        }
        Edge.TOP -> {
            val length = bounds.size.x
            return Snap(Axis.Y, length, listOf<SnapGuide>(SnapGuide(Axis.Y, Vector2D(bounds.left, bounds.top), SnapType.EDGE, length)))
        }
        Edge.RIGHT -> {
            val length = bounds.size.y
            return Snap(Axis.X, length, listOf<SnapGuide>(SnapGuide(Axis.X, Vector2D(bounds.right, bounds.top), SnapType.EDGE, length)))
        }
        Edge.BOTTOM -> {
            val length = bounds.size.x
            return Snap(Axis.Y, length, listOf<SnapGuide>(SnapGuide(Axis.Y, Vector2D(bounds.left, bounds.bottom), SnapType.EDGE, length)))
        }
    }
}

/**
 * Create a snap definition for snapping to the specified position on the given Axis
 */
fun snapToAxis(axis: Axis, distance: Float, offset: Float, type: SnapType = SnapType.NORMAL): Snap {
    // The offset sets only the coordinate on the chosen axis; the other stays 0, and length -1
    // marks the guide as unbounded.
    return when (axis) {
        Axis.X -> {
            Snap(axis, distance, listOf<SnapGuide>(SnapGuide(axis, Vector2D(offset, 0.0f), type, -1.0f)))
        }
        Axis.Y -> {
            Snap(axis, distance, listOf<SnapGuide>(SnapGuide(axis, Vector2D(0.0f, offset), type, -1.0f)))
        }
    }
}

/**
 * Draws a snap guide; a length of -1 draws an unbounded line
 */
fun drawGuide(guide: SnapGuide, ucanvas: UCanvas, snapPaint: Paint, scene: Scene, userPreviewMode: PreviewMode, cameraTransform: Transform) {
    val w = CanvasUtils.getDimension(ucanvas, R.dimen.snapGuideWidth)/ PreviewCoordinates.getPreviewScale(userPreviewMode)
    when(guide.type){
        SnapType.NORMAL -> {
            snapPaint.setStrokeWidth(1f * w)
            snapPaint.setColor(SolidColor.RED)
        }
        SnapType.EDGE -> {
            snapPaint.setStrokeWidth(1f * w)
            snapPaint.setColor(SolidColor.RED)
        }
        SnapType.SCREEN -> {
            snapPaint.setStrokeWidth(2f * w)
            snapPaint.setColor(SolidColor.RED)
        }
    }
    // Unbounded guides span -999999 to 999999 along their axis; bounded ones are shifted 8 units,
    // x minus 8 for X guides and y plus 8 for Y guides.
    if (guide.length == -1f) {
        when (guide.axis) {
            Axis.X -> {
                drawGuideLine(guide, ucanvas, snapPaint, cameraTransform, guide.pos.x, -999999f, guide.pos.x, 999999f)
            }
            Axis.Y -> {
                drawGuideLine(guide, ucanvas, snapPaint, cameraTransform, -999999f, guide.pos.y, 999999f, guide.pos.y)
            }
        }
    } else {
        when (guide.axis) {
            Axis.X -> {
                // Side Y Line
                drawGuideLine(guide, ucanvas, snapPaint, cameraTransform, guide.pos.x - 8, guide.pos.y, guide.pos.x - 8, guide.pos.y + guide.length)
            }
            Axis.Y -> {
                //Side X Line
                drawGuideLine(guide, ucanvas, snapPaint, cameraTransform, guide.pos.x, guide.pos.y + 8, guide.pos.x + guide.length, guide.pos.y + 8)

            }
        }
    }
}

/**
 * The camera transform is only logged; identity returns each point unchanged, so the line is drawn
 * at the coordinates passed in.
 */
private fun drawGuideLine(guide: SnapGuide, canvas: UCanvas, paint: Paint, cameraTransform: Transform, x1: Float, y1: Float, x2: Float, y2: Float) {
    logDebug(guide) { "cameraTransform: ${cameraTransform.location} ${cameraTransform.scale} ${cameraTransform.rotation}" }
    // Points are drawn as given, without a camera transform
    fun Vector2D.identity(): Vector2D = this;


    val st = Vector2D(x1, y1).identity()
    val e = Vector2D(x2, y2).identity()
    canvas.drawLine(st.x, st.y, e.x, e.y, paint)
}
