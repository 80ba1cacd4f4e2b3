/*
 * Builds rows of the outline menu, each as a function that fills a MenuItemBuilder. They are a
 * title row, one row per contour with a drawn thumbnail, and toggles for a contour's closed flag.
 * Every click writes to the SceneHolder. A contour row changes the selection, while the toggles
 * replace the element through setClosed, which copies the outline with one contour's closed flag
 * changed.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import app.core.ListUtils
import app.layers.MenuItemBuilder
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.toPath
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.motioz.R

/** The title row of the outline menu. */
internal class ContourHeaderItem(
    private val contour: KeyableCubicBSpline,
    private val fragment: EditFragment
) : (MenuItemBuilder) -> Unit {
    override fun invoke(item: MenuItemBuilder) {
        item.label = fragment.getString(R.string.contours)
    }
}

/**
 * The row of one contour, [index] counting from the last one: a picture of the contour at [time]
 * in its place in the element's outline ([iconWidth] by [iconHeight] pixels, drawn [lineWidth]
 * wide). A click selects the contour.
 */
internal class ContourItem(
    private val contourCount: Int,
    private val index: Int,
    private val fragment: EditFragment,
    private val holder: SceneHolder,
    private val contour: KeyableCubicBSpline,
    private val time: Float,
    private val iconWidth: Int,
    private val iconHeight: Int,
    private val lineWidth: Float,
    private val element: SceneElement
) : (MenuItemBuilder) -> Unit {
    override fun invoke(item: MenuItemBuilder) {
        // The index counts from the last contour. With contourCount 3, index 0 gives position 2,
        // labelled "3", and a click selects contour 2.
        val position = contourCount - 1 - index
        item.label = fragment.getString(R.string.contour_n, position + 1)
        // Uses the bounds of the whole outline, not of this contour, so every thumbnail shares one
        // scale and shows the contour where it sits in the shape.
        val bounds = RectF().also { toPath(element.outline.valueAtTime(time)).computeBounds(it, true) }
        // The contour is wrapped as a one-contour compound spline because that is the form toPath
        // draws.
        val path = toPath(KeyableCompoundCubicBSpline(listOf(contour)).valueAtTime(time))
        path.transform(Matrix().apply {
            // Insets the target by lineWidth on each side so the stroke is not clipped at the
            // edges. For a 48 by 48 icon with lineWidth 2, the outline fits into 2,2 to 46,46,
            // centered with its aspect ratio kept.
            setRectToRect(bounds, RectF(lineWidth, lineWidth, iconWidth - lineWidth, iconHeight - lineWidth), Matrix.ScaleToFit.CENTER)
        })
        // A new transparent bitmap is made on every invoke, with only the white stroke drawn on
        // it.
        val bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = lineWidth
            color = Color.WHITE
        })
        item.setIcon(BitmapDrawable(fragment.resources, bitmap))
        item.onClick {
            // Clears the selected point and the multi-selection so knot indexes from the
            // previously selected contour do not carry over.
            holder.selection = holder.selection.copy(selectedContour = position, selectedPoint = -1, multiSelectPoints = emptySet())
        }
    }
}

/** Shows that contour [contourIndex] is closed; a click opens it. */
internal class ClosedContourItem(
    private val holder: SceneHolder,
    private val element: SceneElement,
    private val contourIndex: Int,
    private val fragment: EditFragment
) : (MenuItemBuilder) -> Unit {
    override fun invoke(item: MenuItemBuilder) {
        item.setIcon(R.drawable.ic_closedshape)
        // Clicking a closed contour opens it by storing the copy that setClosed returns.
        item.onClick { holder.update(setClosed(element, contourIndex, false)) }
    }
}

/** Shows that contour [contourIndex] is open; a click closes it. */
internal class OpenContourItem(
    private val element: SceneElement,
    private val contourIndex: Int,
    private val holder: SceneHolder
) : (MenuItemBuilder) -> Unit {
    override fun invoke(item: MenuItemBuilder) {
        item.setIcon(R.drawable.ic_openshape)
        // Clicking an open contour closes it.
        item.onClick { holder.update(setClosed(element, contourIndex, true)) }
    }
}

/**
 * contourIndex must index an existing contour, or outline.contours[contourIndex] throws. Only that
 * contour is copied, and the others stay as they were.
 */
private fun setClosed(element: SceneElement, contourIndex: Int, closed: Boolean): SceneElement {
    val outline = element.outline
    return element.copy(outline = outline.copy(contours = ListUtils.replaceAt(outline.contours, contourIndex, outline.contours[contourIndex].copy(closed = closed))))
}
