/*
 * Writes a fixed Vector3D into one element's hue-disc parameter with no view involved, unlike
 * HueDiscDragApplier, which reads its vector from the disc on each call. The accessor chain is the
 * same: the holder's property accessor, then an entry keyed by disc.name with
 * KeyableUserParameterValue(0f) passed alongside, then vec3DValue through Vec3ValueAccessor.
 * copyWithValueForTime then builds the new keyable from the scene, the element and the fragment's
 * editor.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens as BoundPropertyBinding
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

/**
 * Because vector is captured at construction, every invoke writes the same value whatever the
 * element's current state. The !! on the accessor's first type argument throws if that argument is
 * a star projection.
 */
internal class HueDiscKeyableApplier(
    private val holder: EditFragment2.ParamItemHolder,
    private val disc: UserParameter.HueDisc,
    private val fragment: EditFragment2,
    private val vector: Vector3D
) : (Scene, SceneElement) -> SceneElement {
    // Writes vector into the disc parameter's vec3D keyable on the element
    override fun invoke(
        scene: Scene,
        el: SceneElement
    ): SceneElement = holder.propertyAccessor().let { accessor ->
            (disc.name to KeyableUserParameterValue(0f))
                .let { pair ->
                    BoundPropertyBinding(
                        SceneElement::class,
                        accessor.type.arguments[0].type!!, accessor, pair.first, pair.second
                    ).let {

                        // Vec3ValueAccessor supplies both the declared return type and the getter,
                        // so the update lambda receives the entry's vec3DValue.
                        PropertyAccessor2(
                            SceneElement::class,
                            Vec3ValueAccessor.returnType,
                            it,
                            Vec3ValueAccessor
                        )

                    }
                }
        }.update(
            el
        ) { it.copyWithValueForTime(scene, el, EditFragmentHelper.editorFor(fragment), vector) }
}
