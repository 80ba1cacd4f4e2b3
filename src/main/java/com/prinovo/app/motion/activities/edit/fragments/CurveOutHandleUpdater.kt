/*
 * Applies a drag offset to a knot's curveIn handle at the given time and, when handles are linked,
 * re-aims curveOut opposite it. The knot is read and written through knotAccessor, so invoke
 * returns a new SceneElement built by knotAccessor.set. curveIn is translated first with
 * CurveInTranslateFunction. Both handles are then sampled at time from that updated knot, and
 * curveOut is rebuilt from the samples by CurveOutScaleToLengthFunction.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithComputedOptionalValueForTime
import com.prinovo.app.motion.scene.optionalValueAtTime
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.length
import com.prinovo.app.motion.lens.Lens as PropertyAccessor

internal class CurveOutHandleUpdater(
    private val knotAccessor: PropertyAccessor<SceneElement, KeyableCBKnot>,
    private val time: Float,
    private val editFragment: EditFragment,
    private val offset: Vector2D
): (Scene, SceneElement) -> SceneElement {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        val knot = knotAccessor.get(el)
        val newCurveIn = knot.curveIn.copyWithComputedOptionalValueForTime(scene, el, time, CurveInTranslateFunction(offset))
        val newKnot = knot.copy(
            curveIn = newCurveIn
        )
        val knotAtPlayBarTime = newKnot.p.valueAtTime(time)
        // The safe casts give null when a handle has no optional value at time or it is not a
        // Vector2D, and either null leaves curveOut unchanged.
        val curveOutAtPlayBarTime = newKnot.curveOut.optionalValueAtTime(time) as? Vector2D
        val curveInAtPlayBarTime = newKnot.curveIn.optionalValueAtTime(time) as? Vector2D

        // With linked handles, curveOut is pointed opposite to curveIn:
        val scaledHandle =
            if(curveOutAtPlayBarTime != null && curveInAtPlayBarTime != null && editFragment.isHandlesLinked) {
                // With usesCurveInLength, curveOut takes curveIn's length; otherwise it keeps its
                // own length. For example, curveIn (0,-2) and a curveOut of length 3 give curveOut
                // (0,3).
                newKnot.curveOut.copyWithComputedOptionalValueForTime(scene, el, time, CurveOutScaleToLengthFunction(curveInAtPlayBarTime, if (editFragment.usesCurveInLength) curveInAtPlayBarTime.length else curveOutAtPlayBarTime.length))
            } else newKnot.curveOut
        return knotAccessor.set(el, newKnot.copy(curveOut = scaledHandle))
    }
}
