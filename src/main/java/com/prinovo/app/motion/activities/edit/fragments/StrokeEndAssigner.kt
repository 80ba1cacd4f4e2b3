/*
 * Returns a copy of an element whose stroke keeps everything except its end, which becomes
 * ends[index]; an index outside the list throws IndexOutOfBoundsException.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.StrokeEnd
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class StrokeEndAssigner(private val ends: List<StrokeEnd>, private val index: Int) : Lambda<SceneElement>(2), Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        return el.copy(stroke = el.stroke.copy(end = ends[index]))
    }
}
