/*
 * Fills a popup menu for the selected element's outline: a header for the chosen contour, one row
 * per contour, and an inline row of actions for that contour. The contour index is read from the
 * holder's selection and clamped to the outline's range. The actions either flip the contour's
 * exclude flag, writing a changed copy of the element back through the holder, or call
 * clearCurveInOut on the fragment.
 */
package com.prinovo.app.motion.activities.edit.fragments

import app.core.ListUtils
import app.layers.MenuBuilder
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.motioz.R
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.currentTime

class OutlineMenuBuilder(
    private val fragment: EditFragment,
    private val holder: SceneHolder,
    private val extraInt1: Int,
    private val extraInt2: Int,
    private val extraFloat: Float
) {
    /**
     * Does nothing when no element is selected. The outline must hold at least one contour, since
     * coerceIn throws on an empty list.
     */
    fun buildOutlineMenu(builder: MenuBuilder) {
        val selectedElement = fragment.selectedElement()
        if (selectedElement != null) {
            val contourCount = selectedElement.outline.contours.size
            val time = selectedElement.fractionalTime(currentTime(fragment))
            val currentSelectedContour = holder.selection.selectedContour
            // A null selection falls back to 0, and an index outside the range is clamped: with 3
            // contours, a selection of 5 becomes 2.
            val contourIndex = (currentSelectedContour ?: 0).coerceIn(0, contourCount - 1)
            val rawSelectedContour = selectedElement.outline.contours[contourIndex]
            // Once clamped, this is the same contour as the line above, held as a nullable value
            // that the action items test.
            val selectedContour = selectedElement.outline.contours.getOrNull(contourIndex)
            builder.apply {
                val menuWidth = fragment.resources.getDimensionPixelSize(R.dimen.popupMenuWidth)
                setWidth(menuWidth)
                setRebuildEnabled(false)
                setAutoDismiss(true)
                // The header uses the clamped contour, so it matches the actions even when the
                // stored selection is out of range.
                addItem(ContourHeaderItem(rawSelectedContour, fragment))
                addTopDivider()
                // Rows are added in reverse, so the index each ContourItem gets counts from the
                // last contour: with 3 contours, index 0 is contour 2.
                selectedElement.outline.contours.reversed().forEachIndexed { index, contour ->
                    addItem(ContourItem(contourCount, index, fragment, holder, contour, time, extraInt1, extraInt2, extraFloat, selectedElement))
                }

                addInline(centered = true) {
                    if (selectedElement.outline.contours[contourIndex].closed) {
                        addItem(ClosedContourItem(holder, selectedElement, contourIndex, fragment))
                    } else {
                        addItem(OpenContourItem(selectedElement, contourIndex, holder))
                    }
                    // Toggles whether the selected contour is excluded from the fill
                    addItem {
                        // Hidden for the first contour and for open contours, so only later closed
                        // contours can be excluded.
                        if (selectedContour == null || contourIndex <= 0 || !selectedContour.closed) {
                            it.hide()
                        }
                        // The icon shows the current state and a click sets the opposite; an
                        // excluded contour shows the empty-shape icon and a click sets exclude to
                        // false.
                        if (selectedContour != null && selectedContour.exclude) {
                            it.setIcon(R.drawable.ic_emptyshape)
                            it.onClick {
                                val outline = selectedElement.outline
                                // Builds from the outline captured when the menu was made and
                                // replaces only the contour at contourIndex.
                                if (selectedContour != null && contourIndex > 0 && selectedContour.closed) {
                                    holder.update(selectedElement.copy(outline = outline.copy(contours = ListUtils.replaceAt(outline.contours, contourIndex, outline.contours[contourIndex].copy(exclude = false)))))
                                }
                            }
                        } else {
                            it.setIcon(R.drawable.ic_fillshape)
                            it.onClick {
                                val outline = selectedElement.outline
                                if (selectedContour != null && contourIndex > 0 && selectedContour.closed) {
                                    holder.update(selectedElement.copy(outline = outline.copy(contours = ListUtils.replaceAt(outline.contours, contourIndex, outline.contours[contourIndex].copy(exclude = true)))))
                                }
                            }
                        }
                    }
                    addItem {
                        it.setIcon(R.drawable.ac_ic_delete)
                        // Shown only when the clamped index is above 0, like the exclude toggle.
                        if (selectedContour != null && contourIndex > 0) {
                            it.onClick {
                                fragment.clearCurveInOut()
                            }
                        } else {
                            it.hide()
                        }
                    }
                }
            }
        }
    }

}
