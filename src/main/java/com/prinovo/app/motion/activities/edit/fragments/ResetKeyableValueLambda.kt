/*
 * Keyable transform used by ResetValueInSceneLambda: it returns a copy of the keyframed vector
 * that holds the stored value at the fragment's keyframe time.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper

internal class ResetKeyableValueLambda(
    private val scene: Scene,
    val element: SceneElement,
    private val fragment: EditFragment,
    private val value: Vector3D
): (Keyable<Vector3D>) -> Keyable<Vector3D> {
    override fun invoke(it: Keyable<Vector3D>): Keyable<Vector3D> {
        // The keyframe time is read from the fragment each time the transform runs, not when it is
        // built; scene and element are passed on to copyWithValueForTime unchanged.
        return it.copyWithValueForTime(scene, element, EditFragmentHelper.getKeyframeTime(fragment), value)
    }
}
