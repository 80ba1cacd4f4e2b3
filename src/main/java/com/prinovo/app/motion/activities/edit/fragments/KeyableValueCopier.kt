/*
 * Maps a Keyable of 2D vectors to a copy that holds newValue at the fragment's keyframe time,
 * through copyWithValueForTime with the scene and element captured at construction.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper

internal class KeyableValueCopier(
    val scene: Scene,
    val element: SceneElement,
    val fragment: EditFragment,
    val newValue: Vector2D
) : (Keyable<Vector2D>) -> Keyable<Vector2D> {

    override fun invoke(it: Keyable<Vector2D>): Keyable<Vector2D> {
        // The keyframe time is read each time invoke runs, not when the copier is built, so it
        // follows the fragment's time at the moment of the update.
        return it.copyWithValueForTime(scene, element, EditFragmentHelper.keyframeTime(fragment), newValue)
    }
}
