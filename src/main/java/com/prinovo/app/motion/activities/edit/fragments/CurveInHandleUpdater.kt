/*
 * Applies a drag offset to a knot's curveOut handle at the given time and, when handles are
 * linked, re-aims curveIn opposite it. The knot is read and written through knotAccessor, so
 * invoke returns a new SceneElement built by knotAccessor.set. curveOut is translated first with
 * CurveOutTranslateFunction. Both handles are then sampled at time from that updated knot, and
 * curveIn is rebuilt from the samples by CurveInScaleToLengthFunction.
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

internal class CurveInHandleUpdater(
    private val knotAccessor: PropertyAccessor<SceneElement, KeyableCBKnot>,
    private val time: Float,
    private val editFragment: EditFragment,
    private val offset: Vector2D
): (Scene, SceneElement) -> SceneElement {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        val knot = knotAccessor.get(el)
        val newCurveOut = knot.curveOut.copyWithComputedOptionalValueForTime(scene, el, time, CurveOutTranslateFunction(offset))
        val newKnot = knot.copy(
            curveOut = newCurveOut
        )
        val knotAtPlayBarTime = newKnot.p.valueAtTime(time)
        // The safe casts give null when a handle has no optional value at time or it is not a
        // Vector2D, and either null leaves curveIn unchanged.
        val curveInAtPlayBarTime = newKnot.curveIn.optionalValueAtTime(time) as? Vector2D
        val curveOutAtPlayBarTime = newKnot.curveOut.optionalValueAtTime(time) as? Vector2D

        // With linked handles, curveIn is pointed opposite to curveOut:
        val scaledHandle =
            if(curveInAtPlayBarTime != null && curveOutAtPlayBarTime != null && editFragment.isHandlesLinked) {
                // With usesCurveInLength, curveIn takes curveOut's length; otherwise it keeps its
                // own length. For example, curveOut (3,4) and a curveIn of length 2 give curveIn
                // (-1.2,-1.6).
                newKnot.curveIn.copyWithComputedOptionalValueForTime(scene, el, time, CurveInScaleToLengthFunction(curveOutAtPlayBarTime, if (editFragment.usesCurveInLength) curveOutAtPlayBarTime.length else curveInAtPlayBarTime.length))
            } else newKnot.curveIn
        return knotAccessor.set(el, newKnot.copy(curveIn = scaledHandle))
    }
}
