package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.SceneHolder

/** The contour without the holder's selected knots: the multi-selected ones, else the selected point. */
class HolderSelection(private val holder: SceneHolder) : (KeyableCubicBSpline) -> KeyableCubicBSpline {
    override fun invoke(spline: KeyableCubicBSpline): KeyableCubicBSpline {
        val selection = holder.selection
        val selected = selection.multiSelectPoints.ifEmpty { setOf(selection.selectedPoint) }
        return spline.copy(knots = spline.knots.filterIndexed { i, _ -> i !in selected })
    }
}
