/*
 * Updates an element's stroke size through a lens that runs from SceneElement to its stroke and
 * then to the stroke's size keyable.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

internal class StrokeSizeScaler(private val track: Track, private val size: Int) : Lambda<SceneElement>(2), Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        // The transform stores size / 2 at the current time, so a requested size of 8 gives a
        // stroke size of 4.0.
        return PropertyAccessor2(SceneElement::class, StrokeSizeGetter.returnType, KeyablePathRoot(SceneElement::class, ElementStrokeGetter.returnType, ElementStrokeGetter), StrokeSizeGetter).update(el, KeyableScaleTransform(scene, el, track, size) as (Any?) -> Any?) as SceneElement
    }
}
