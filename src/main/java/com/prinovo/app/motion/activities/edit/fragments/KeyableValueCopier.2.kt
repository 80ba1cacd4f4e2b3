/*
 * Float keyable transform for lens updates: it passes the captured scene and element, the
 * fragment's keyframe time from EditFragmentHelper.keyframeTime, and the captured value to
 * copyWithValueForTime.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper

internal class FloatValueCopier(val scene: Scene, val element: SceneElement, val fragment: EffectsFragment, val value: Float) :
    (Keyable<Float>) -> Keyable<Float>
{
    override fun invoke(it: Keyable<Float>) =
            it.copyWithValueForTime(scene, element, EditFragmentHelper.keyframeTime(fragment), value)
}
