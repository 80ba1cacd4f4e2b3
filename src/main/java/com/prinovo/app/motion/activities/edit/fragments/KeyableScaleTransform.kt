/*
 * Replaces a keyable Float's value at the track's current time with half the given size, using the
 * element's fractional time within the scene.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.currentTime
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class KeyableScaleTransform(val scene: Scene, val element: SceneElement, val track: Track, val size: Int) : Lambda<Keyable<Float>>(1), Function1<Keyable<Float>, Keyable<Float>> {
    override fun invoke(it: Keyable<Float>): Keyable<Float> {
        // The integer size is halved as a float, so a size of 5 stores 2.5f rather than 2.
        return it.copyWithValueForTime(scene, element, element.fractionalTime(currentTime(track)), (size) / 2.0f)
    }
}
