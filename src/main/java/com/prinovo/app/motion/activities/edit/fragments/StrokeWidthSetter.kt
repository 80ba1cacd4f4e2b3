/*
 * Copies the element with its stroke size set to keyable(width / 100f); the float division keeps
 * fractions, so a width of 250 gives 2.5.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.keyable
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class StrokeWidthSetter(private val width: Int) : Lambda<SceneElement>(2), Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        return el.copy(stroke = el.stroke.copy(size = keyable(width / 100f)))
    }
}
