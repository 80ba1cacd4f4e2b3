/*
 * Draws a speech-bubble shape: a rounded rectangle in the drawable's bounds plus a triangular
 * pointer placed by the enum position. Size, corner radius and fill color come from resources
 * once, at construction. Each draw rewinds one reused Path, adds the body and then the pointer,
 * and fills both with the same paint.
 */
package com.prinovo.app.motion.activities.edit

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.prinovo.motioz.R

/**
 * The offset shifts the pointer leftward, and only for TOP_RIGHT.
 */
class ArrowDrawable(
    private val arrowPosition: ArrowPosition,
    private val context: Context,
    private val offset: Int
) : Drawable() {

    /**
     * Reused across draws and cleared by rewind, so no new Path is allocated per frame.
     */
    private val path = Path()
    private val paint = Paint()
    private val arrowWidth = context.resources.getDimensionPixelOffset(R.dimen.arrow_size_w)
    private val arrowHeight = context.resources.getDimensionPixelOffset(R.dimen.arrow_size_h)
    private val cornerRadius = context.resources.getDimensionPixelOffset(R.dimen.color_item_round)
    private val backgroundColor = context.resources.getColor(R.color.color_picker_background)

    // Draws a rounded rectangle with a triangular pointer at the chosen corner.
    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val rect = RectF(bounds)
        // Reserves a strip of arrowHeight at top and bottom for the pointer, e.g. bounds 0..100
        // high with arrowHeight 10 gives a body from 10 to 90.
        rect.inset(0F, arrowHeight.toFloat())
        path.rewind()
        path.addRoundRect(
            rect,
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            Path.Direction.CW
        )
        when {
            arrowPosition === ArrowPosition.TOP_LEFT -> {
                // Triangle base runs from x=arrowWidth to 2*arrowWidth on the body's top edge,
                // apex at 1.5*arrowWidth, y=0.
                path.moveTo(arrowWidth.toFloat(), arrowHeight.toFloat())
                path.lineTo((arrowWidth * 2).toFloat(), arrowHeight.toFloat())
                path.lineTo(arrowWidth + arrowWidth / 2f, 0f)
                path.lineTo(arrowWidth.toFloat(), arrowHeight.toFloat())
            }
            arrowPosition === ArrowPosition.TOP_RIGHT -> {
                // With rect.right 200, arrowWidth 20 and offset 5, the base spans 175 to 155 and
                // the apex sits at 165.
                path.moveTo(rect.right - arrowWidth - offset, arrowHeight.toFloat())
                path.lineTo(
                    rect.right - arrowWidth * 2 - offset,
                    arrowHeight.toFloat()
                )
                path.lineTo(rect.right - (arrowWidth + arrowWidth / 2f) - offset, 0f)
                path.lineTo(
                    rect.right - arrowWidth - offset,
                    arrowHeight.toFloat()
                )
            }
            arrowPosition === ArrowPosition.BOTTOM_LEFT -> {
                path.moveTo(arrowWidth + rect.left, rect.bottom)
                path.lineTo((arrowWidth * 2) + rect.left, rect.bottom)
                // Apex points downward into the reserved bottom strip; arrowWidth / 2 is integer
                // division here.
                path.lineTo(
                    (arrowWidth * 2) + rect.left - arrowWidth / 2,
                    rect.bottom + arrowHeight
                )
                path.lineTo(arrowWidth + rect.left, rect.bottom)
            }
            arrowPosition === ArrowPosition.BOTTOM_RIGHT -> {
                path.moveTo(rect.right - arrowWidth, rect.bottom)
                path.lineTo((rect.right - arrowWidth * 2), rect.bottom)
                path.lineTo(
                    (rect.right - arrowWidth * 2 + arrowWidth / 2),
                    rect.bottom + arrowHeight
                )
                path.lineTo(rect.right - arrowWidth, rect.bottom)
            }
        }
        path.close()
        paint.color = backgroundColor
        canvas.drawPath(path, paint)
    }

    /**
     * Both are empty, so alpha and color filters set on this drawable do not change its output.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(filter: ColorFilter?) {}
    /**
     * Reported as translucent because pixels outside the bubble path are left undrawn.
     */
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    enum class ArrowPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }
}
